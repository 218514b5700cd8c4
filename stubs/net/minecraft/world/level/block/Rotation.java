// Stand-in for Minecraft's Rotation, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

/** A quarter-turn rotation about the vertical axis, as structure pieces are placed with. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;
}
