// Stand-in for Minecraft's LevelHeightAccessor, written for this project: only what the mod calls.
package net.minecraft.world.level;

/** Something with a vertical build range: the lowest buildable Y and the Y just above the top. */
public interface LevelHeightAccessor {

    /** Lowest buildable Y (inclusive). */
    int getMinBuildHeight();

    /** One above the highest buildable Y (exclusive). */
    int getMaxBuildHeight();
}
