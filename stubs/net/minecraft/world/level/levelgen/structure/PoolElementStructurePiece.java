// Stand-in for Minecraft's PoolElementStructurePiece, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A jigsaw structure piece: a pool element placed at a position with a rotation. */
public class PoolElementStructurePiece extends StructurePiece {

    /**
     * Minecraft's piece also keeps a ground level delta and jigsaw junctions; this stub keeps
     * neither.
     */
    private final StructureTemplateManager structureTemplateManager;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final Rotation rotation;

    public PoolElementStructurePiece(StructureTemplateManager structureTemplateManager, StructurePoolElement element,
                                     BlockPos position, Rotation rotation, BoundingBox boundingBox) {
        super(boundingBox);
        this.structureTemplateManager = structureTemplateManager;
        this.element = element;
        this.position = position.immutable();
        this.rotation = rotation;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public void postProcess(WorldGenLevel level, BoundingBox box) {
        element.place(structureTemplateManager, level, position, rotation, box);
    }
}
