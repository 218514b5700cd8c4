// Stand-in for Minecraft's StructureTemplate, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A saved block layout that structures are built from: blocks at positions relative to the
 * template's corner. A jigsaw block is a connector; placed, it becomes the block its
 * {@code final_state} names.
 */
public class StructureTemplate {

    private final List<StructureBlockInfo> blocks;
    private final Vec3i size;

    /** Stand-in: a template from its blocks (the game reads them from a template file). */
    public StructureTemplate(List<StructureBlockInfo> blocks) {
        this.blocks = List.copyOf(blocks);
        int x = 0, y = 0, z = 0;
        for (StructureBlockInfo info : blocks) {
            // The game reads size from the file; here it spans origin to farthest block.
            x = Math.max(x, info.pos().getX() + 1);
            y = Math.max(y, info.pos().getY() + 1);
            z = Math.max(z, info.pos().getZ() + 1);
        }
        this.size = new Vec3i(x, y, z);
    }

    /** The template's extent along x, y and z. */
    public Vec3i getSize() {
        return size;
    }

    /** The template's blocks of {@code block}, placed at {@code pos} with {@code rotation}, in world coordinates. */
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, Rotation rotation, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) out.add(new StructureBlockInfo(transform(pos, rotation, info.pos()), info.state(), info.nbt()));
        }
        return out;
    }

    /** Places the template at {@code pos} with {@code rotation}, only the blocks inside {@code box}. */
    public void placeInWorld(WorldGenLevel level, BlockPos pos, Rotation rotation, BoundingBox box) {
        for (StructureBlockInfo info : blocks) {
            BlockPos at = transform(pos, rotation, info.pos());
            if (!box.isInside(at)) continue;
            BlockState state = info.state();
            if (state.is(Blocks.JIGSAW)) {
                // The game parses final_state as a full block state through a processor; here only
                // a bare block id parses.
                Block last = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(info.nbt().getString("final_state")));
                state = (last == null ? Blocks.AIR : last).defaultBlockState();
            }
            level.setBlock(at, state, Block.UPDATE_CLIENTS);
        }
    }

    /** A template position turned by {@code rotation} about the template's corner, then moved to {@code pos}. */
    private static BlockPos transform(BlockPos pos, Rotation rotation, BlockPos local) {
        int x = local.getX(), z = local.getZ();
        return switch (rotation) {
            case NONE -> pos.offset(x, local.getY(), z);
            case CLOCKWISE_90 -> pos.offset(-z, local.getY(), x);
            case CLOCKWISE_180 -> pos.offset(-x, local.getY(), -z);
            case COUNTERCLOCKWISE_90 -> pos.offset(z, local.getY(), -x);
        };
    }

    /** One block of a template: where it is, what it is, and its block entity data (a jigsaw's final state). */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
