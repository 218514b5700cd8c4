// Stand-in for Minecraft's ServerLevel, written for this project: only what the mod and the stand-in game call.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.StandInBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.StandInFeatures;
import net.minecraft.world.level.levelgen.StandInTerrain;
import net.minecraft.world.level.levelgen.structure.StandInStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A level on the server: its server, seed, chunk source, saved data, players, spawn point and
 * structure lookups. Blocks are read and written through its chunks; touching a block of a chunk
 * that is not loaded loads (or generates) that chunk, as the game does.
 */
public class ServerLevel extends Level implements WorldGenLevel {

    /** Sea level of the stand-in overworld. */
    private static final int OVERWORLD_SEA_LEVEL = 63;

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager structureTemplateManager;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private BlockPos spawnPos = new BlockPos(0, 0, 0);
    private float spawnAngle;

    /**
     * A level keeping its saved data in {@code <worldFolder>/data} and its changed chunks in
     * {@code <worldFolder>/region}; {@code worldFolder} null keeps nothing on disk.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       RegistryAccess registryAccess, long seed, int seaLevel, ChunkGenerator generator,
                       RandomState randomState, ChunkGeneratorStructureState structureState,
                       StructureTemplateManager structureTemplateManager, Path worldFolder) {
        super(dimension, dimensionType, registryAccess, false, seaLevel);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, randomState, structureState,
                worldFolder == null ? null : worldFolder.resolve("region"));
        this.dataStorage = new DimensionDataStorage(worldFolder == null ? null : worldFolder.resolve("data"),
                registryAccess);
        this.structureTemplateManager = structureTemplateManager;
    }

    /**
     * Stand-in only: the overworld of {@code seed} (build height -64..320, sea level 63) with its
     * registries (the built-in ones, the stand-in biomes with their tags and the features the
     * biome modifiers on the class path add, the stand-in structures and structure sets),
     * generator, noise and structure state, keeping its files in {@code worldFolder}.
     */
    public static ServerLevel createOverworld(MinecraftServer server, long seed, Path worldFolder) {
        RegistryAccess registryAccess = worldgenRegistries();
        Registry<Biome> biomes = registryAccess.registryOrThrow(Registries.BIOME);
        Registry<StructureSet> structureSets = registryAccess.registryOrThrow(Registries.STRUCTURE_SET);
        RandomState randomState = new StandInTerrain(seed).randomState();
        ChunkGenerator generator = new NoiseBasedChunkGenerator(new StandInBiomeSource(biomes), OVERWORLD_SEA_LEVEL);
        ChunkGeneratorStructureState structureState = generator.createState(structureSets.asLookup(), randomState, seed);
        DimensionType overworld = new DimensionType(-64, 384, 384);
        return new ServerLevel(server, Level.OVERWORLD, overworld, registryAccess, seed, OVERWORLD_SEA_LEVEL,
                generator, randomState, structureState, new StructureTemplateManager(), worldFolder);
    }

    /**
     * Stand-in only: the registries a new world is made with, as the create-world screen shows
     * them and the overworld reads them.
     */
    public static RegistryAccess.Frozen worldgenRegistries() {
        MappedRegistry<Biome> biomes = StandInBiomeSource.createRegistry();
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        StandInStructures.register(structures, structureSets, biomes);
        StandInFeatures.apply(ServerLevel.class.getClassLoader(), biomes);
        return new RegistryAccess.ImmutableRegistryAccess(List.of(
                BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.FLUID, BuiltInRegistries.FEATURE,
                biomes, structures, structureSets));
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

    /** One game tick of this level: time passes, tickets expire and load, idle chunks unload. */
    public void tick(BooleanSupplier hasTime) {
        // Unlike the game, no weather, entities or scheduled block ticks run here; only the game
        // time and the chunk source advance.
        gameTime++;
        chunkSource.tick(hasTime);
    }

    /** Writes the changed chunks and every dirty saved data. */
    public void save() {
        chunkSource.save();
        dataStorage.save();
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    private boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air, whereas the game gives void air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** Sets the block; true if it changed. Stand-in: no neighbour updates, whatever the flags. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false) != null;
    }

    /** The biome the level's biome source gives at this position (the same fields as generation). */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // This samples the biome source directly, at the 4-block cell holding pos. The game reads
        // the chunk's stored biomes through a seeded, jittered lookup, so results near cell edges
        // can differ.
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), chunkSource.randomState().sampler());
    }

    @Override
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
        if (chunk != null) chunk.setUnsaved(true);
    }
}
