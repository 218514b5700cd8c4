// Stand-in for Minecraft's WorldGenRegion, written for this project: only what the mod calls.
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** The chunks around the one being generated, which a generation step may read and write. */
public class WorldGenRegion implements WorldGenLevel {

    private final ServerLevel level;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks) {
        this.level = level;
        for (ChunkAccess chunk : chunks) this.chunks.put(chunk.getPos().toLong(), chunk);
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

    /** A chunk of this region; asking for one outside it is an error unless {@code load} is false. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null || !load) return chunk;
        throw new IllegalStateException("chunk [" + x + ", " + z + "] is outside this region");
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }
}
