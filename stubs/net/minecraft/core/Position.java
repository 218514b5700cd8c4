// Stand-in for Minecraft's Position, written for this project: only what the mod calls.
package net.minecraft.core;

/** A point with double coordinates (Vec3 is one); {@link BlockPos#containing(Position)} reads it. */
public interface Position {
    double x();

    double y();

    double z();
}
