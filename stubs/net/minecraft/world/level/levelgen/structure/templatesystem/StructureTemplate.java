// Stand-in for Minecraft's StructureTemplate, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A saved block layout that structures are built from. */
public class StructureTemplate {

    /** One block of a template: where it is and what it is. */
    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }
}
