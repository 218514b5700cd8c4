// Stand-in for Minecraft's StructurePiece, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** One part of a generated structure, occupying a box. */
public abstract class StructurePiece {

    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
