// Stand-in for Minecraft's ServerLevel, written for this project: only what the mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A level on the server: its server, seed, chunk source, saved data, players, spawn point and
 * structure lookups.
 */
public class ServerLevel extends Level implements WorldGenLevel {

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager structureTemplateManager;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private BlockPos spawnPos = new BlockPos(0, 0, 0);
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       RegistryAccess registryAccess, long seed, int seaLevel, ChunkGenerator generator,
                       RandomState randomState, ChunkGeneratorStructureState structureState,
                       StructureTemplateManager structureTemplateManager) {
        super(dimension, dimensionType, registryAccess, false, seaLevel);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, randomState, structureState);
        this.structureTemplateManager = structureTemplateManager;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Structure starts and references, read through this level's chunks. */
    public StructureManager structureManager() {
        return structureManager;
    }

    /** The structure templates of this level's server. */
    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    /** The players in this level; the live list. */
    public List<ServerPlayer> players() {
        return players;
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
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
