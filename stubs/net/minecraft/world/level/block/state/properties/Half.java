// Stand-in for Minecraft's Half, written for this project: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** Whether a stair sits in the upper or the lower half of its block. */
public enum Half {
    TOP,
    BOTTOM;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
