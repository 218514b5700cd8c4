// Stand-in for Minecraft's StructurePoolElement, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** An entry of a jigsaw template pool: something a jigsaw piece is made of. */
public abstract class StructurePoolElement {

    /**
     * The jigsaw connector blocks of this element placed at {@code pos} with {@code rotation},
     * in world coordinates, shuffled by {@code random}.
     */
    public abstract List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager templates, BlockPos pos, Rotation rotation, RandomSource random);

    /** Stand-in (the game passes more context): places the element's blocks at {@code pos} that fall inside {@code box}. */
    public abstract void place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, Rotation rotation,
                               BoundingBox box);
}
