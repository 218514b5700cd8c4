// Stand-in for Minecraft's StairsShape, written for this project: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** A stair's outline: straight, or turned into an inner or outer corner. */
public enum StairsShape {
    STRAIGHT,
    INNER_LEFT,
    INNER_RIGHT,
    OUTER_LEFT,
    OUTER_RIGHT;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
