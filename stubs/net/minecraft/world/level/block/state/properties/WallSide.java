// Stand-in for Minecraft's WallSide, written for this project: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** How a wall reaches toward one side: not at all, low, or tall. */
public enum WallSide {
    NONE,
    LOW,
    TALL;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
