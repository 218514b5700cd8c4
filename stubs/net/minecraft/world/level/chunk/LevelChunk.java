// Stand-in for Minecraft's LevelChunk, written for this project: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/** A fully generated chunk that belongs to a loaded level. */
public class LevelChunk extends ChunkAccess {

    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    /** The block entity at {@code pos}, or null. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }
}
