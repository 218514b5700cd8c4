// Stand-in for Minecraft's StructurePiece, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.WorldGenLevel;

/** One part of a generated structure, occupying a box. */
public abstract class StructurePiece {

    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Stand-in (the game passes more context): places the piece's blocks that fall inside {@code box}. */
    public abstract void postProcess(WorldGenLevel level, BoundingBox box);
}
