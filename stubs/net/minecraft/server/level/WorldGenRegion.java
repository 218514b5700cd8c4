// Stand-in for Minecraft's WorldGenRegion, written for this project: only what the mod and the stand-in game call.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The chunks around the one being generated, which a generation step may read and (within its
 * write radius of the centre) write.
 */
public class WorldGenRegion implements WorldGenLevel {

    private final ServerLevel level;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final ChunkPos center;
    private final int writeRadius;

    /** A region that may write only the chunks within {@code writeRadius} of {@code center}. */
    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, ChunkPos center, int writeRadius) {
        this.level = level;
        for (ChunkAccess chunk : chunks) this.chunks.put(chunk.getPos().toLong(), chunk);
        this.center = center;
        this.writeRadius = writeRadius;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    /**
     * A chunk of this region having reached {@code status}; asking for one outside the region or
     * not that far along is an error unless {@code load} is false (then null).
     */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
        if (!load) return null;
        throw new IllegalStateException("chunk [" + x + ", " + z + "] at " + status + " is not in this region");
    }

    /** A chunk of this region at whatever step it has reached. */
    @Override
    public ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.EMPTY, true);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** Sets a block in a chunk this region may write; false (and nothing set) elsewhere. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // A null centre lifts the write limit here.
        if (center != null && Math.max(Math.abs(cx - center.x), Math.abs(cz - center.z)) > writeRadius) return false;
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        ChunkAccess chunk = chunks.get(ChunkPos.asLong(cx, cz));
        if (chunk == null) return false;
        // The flags are ignored here, and no block entity is made or removed, unlike the game.
        chunk.setBlockState(pos, state, false);
        return true;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return level.getBiome(pos);
    }
}
