// Stand-in for Minecraft's ServerChunkCache, written for this project: only what the mod and the stand-in game call.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server level's chunks: its generator and noise, the loaded full chunks, the chunks still in
 * generation, and the region tickets asking for chunks to be loaded.
 *
 * <p>A chunk is generated in the game's steps, each with the neighbours it needs: structure
 * starts; structure references (the starts within {@value ChunkGenerator#STRUCTURE_REACH}
 * chunks); noise; surface; features (the neighbours one chunk around at carvers); full. When it
 * becomes full it is loaded and NeoForge's {@link ChunkEvent.Load} is posted. Generation runs on
 * whichever thread asks, one chunk at a time (a lock; structure starts alone are made outside
 * it); loaded chunks are read freely.
 *
 * <p>Chunks that no ticket and no player keeps, and that nobody asked for lately, are unloaded
 * by {@link #tick}; before that, a chunk holding changes the seed would not make again (blocks set
 * after its surface step, terrain shaped by structures or mixins) is written to
 * {@code <world>/region/c.<x>.<z>.dat} and read back from there when needed again.
 */
public class ServerChunkCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerChunkCache.class);
    /** The chunks around a player that the stand-in keeps loaded (its view distance). */
    public static final int PLAYER_VIEW_DISTANCE = 3;
    /** Ticks a loaded chunk that nothing keeps stays loaded after it was last asked for. */
    private static final int UNLOAD_DELAY = 100;
    /** Ticks a chunk still in generation stays in memory after it was last asked for. */
    private static final int PROTO_UNLOAD_DELAY = 600;
    /** Longest a tick spends loading ticketed chunks, in nanoseconds (at least one chunk loads). */
    private static final long LOAD_BUDGET_NANOS = 40_000_000L;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    /** Loaded full chunks by packed {@link ChunkPos}. */
    protected final Map<Long, LevelChunk> loadedChunks = new ConcurrentHashMap<>();
    /** Chunks in generation, by packed {@link ChunkPos}. */
    private final Map<Long, ChunkAccess> protoChunks = new ConcurrentHashMap<>();
    /** Region tickets, in the order they were added, with the tick they expire at. */
    protected final Map<RegionTicket<?>, Long> regionTickets = new LinkedHashMap<>();
    private final Object generationLock = new Object();
    /** Chunks whose steps are running (guarded by the generation lock). */
    private final Set<Long> generating = new HashSet<>();
    private final Path regionFolder;
    private final Set<Long> savedChunks = ConcurrentHashMap.newKeySet();

    /** {@code regionFolder}: where changed chunks are kept; null keeps nothing. */
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState,
                            ChunkGeneratorStructureState generatorState, Path regionFolder) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = generatorState;
        this.regionFolder = regionFolder;
        if (regionFolder != null && Files.isDirectory(regionFolder)) {
            try (Stream<Path> files = Files.list(regionFolder)) {
                files.forEach(file -> {
                    String[] parts = file.getFileName().toString().split("\\.");
                    if (parts.length == 4 && parts[0].equals("c") && parts[3].equals("dat")) {
                        savedChunks.add(ChunkPos.asLong(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                    }
                });
            } catch (IOException | NumberFormatException e) {
                LOGGER.error("Could not list saved chunks in {}", regionFolder, e);
            }
        }
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** True if the full chunk at chunk coordinates {@code (x, z)} is loaded. */
    public boolean hasChunk(int x, int z) {
        return loadedChunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** The loaded full chunk, or null; with {@code load}, generates or loads it if missing. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return getChunk(x, z, ChunkStatus.FULL, load) instanceof LevelChunk chunk ? chunk : null;
    }

    /**
     * The chunk having reached {@code status}: a loaded full chunk serves any status. Null when
     * it is not there and {@code load} is false; with {@code load}, generated (or read) as far
     * as {@code status}.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk full = loadedChunks.get(key);
        if (full != null) {
            full.markUsed(level.getGameTime());
            return full;
        }
        if (!load) {
            ChunkAccess chunk = protoChunks.get(key);
            return chunk != null && chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
        }
        if (!status.isOrAfter(ChunkStatus.STRUCTURE_REFERENCES) && !savedChunks.contains(key)) {
            // Structure starts need no neighbours: made without the generation lock, so structure
            // searches on other threads never wait for a generating chunk.
            ChunkAccess chunk = protoChunks.computeIfAbsent(key, k -> new ProtoChunk(new ChunkPos(x, z), level));
            chunk.markUsed(level.getGameTime());
            createStarts(chunk);
            return chunk;
        }
        // Generation runs on the calling thread; Minecraft passes calls from other threads to the
        // server thread and generates on worker threads.
        synchronized (generationLock) {
            return reach(x, z, status);
        }
    }

    /** The structure starts step, once per chunk, whichever thread gets there first. */
    private void createStarts(ChunkAccess chunk) {
        synchronized (chunk) {
            if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_STARTS)) return;
            generator.createStructures(level.registryAccess(), generatorState, level.structureManager(), chunk,
                    level.getStructureManager());
            chunk.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
        }
    }

    /** Brings the chunk to {@code target} (caller holds the generation lock). */
    private ChunkAccess reach(int x, int z, ChunkStatus target) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk full = loadedChunks.get(key);
        if (full != null) {
            full.markUsed(level.getGameTime());
            return full;
        }
        ChunkAccess chunk = protoChunks.get(key);
        if (chunk == null) {
            ChunkAccess read = readChunk(x, z);
            if (read != null && read.getPersistedStatus() == ChunkStatus.FULL) return promote(read);
            chunk = protoChunks.computeIfAbsent(key, k -> read != null ? read : new ProtoChunk(new ChunkPos(x, z), level));
        }
        chunk.markUsed(level.getGameTime());
        // Asked for again from inside one of its own steps: it is as far as it is.
        if (!generating.add(key)) return chunk;
        try {
            if (target.isOrAfter(ChunkStatus.STRUCTURE_STARTS)) createStarts(chunk);
            while (!chunk.getPersistedStatus().isOrAfter(target)) {
                ChunkStatus step = chunk.getPersistedStatus().getNextStatus();
                runStep(chunk, step);
                chunk.setPersistedStatus(step);
                if (step == ChunkStatus.FULL) return promote(chunk);
            }
        } finally {
            generating.remove(key);
        }
        return chunk;
    }

    /**
     * Only these four steps do work here; Minecraft also fills biomes, carves, lights and spawns
     * mobs in its steps.
     */
    private void runStep(ChunkAccess chunk, ChunkStatus step) {
        ChunkPos pos = chunk.getPos();
        StructureManager structures = level.structureManager();
        if (step == ChunkStatus.STRUCTURE_REFERENCES) {
            require(pos, ChunkGenerator.STRUCTURE_REACH, ChunkStatus.STRUCTURE_STARTS);
            WorldGenRegion region = region(pos, ChunkGenerator.STRUCTURE_REACH, 0);
            generator.createReferences(region, structures.forWorldGenRegion(region), chunk);
        } else if (step == ChunkStatus.NOISE) {
            WorldGenRegion region = region(pos, ChunkGenerator.STRUCTURE_REACH, 0);
            generator.fillFromNoise(randomState, structures.forWorldGenRegion(region), chunk);
        } else if (step == ChunkStatus.SURFACE) {
            WorldGenRegion region = region(pos, 0, 0);
            generator.buildSurface(region, structures.forWorldGenRegion(region), randomState, chunk);
        } else if (step == ChunkStatus.FEATURES) {
            require(pos, 1, ChunkStatus.CARVERS);
            WorldGenRegion region = region(pos, ChunkGenerator.STRUCTURE_REACH + 1, 1);
            generator.applyBiomeDecoration(region, chunk, structures.forWorldGenRegion(region));
        }
    }

    /** Brings every chunk within {@code radius} of {@code pos} (but {@code pos}) to {@code status}. */
    private void require(ChunkPos pos, int radius, ChunkStatus status) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx != 0 || dz != 0) reach(pos.x + dx, pos.z + dz, status);
            }
        }
    }

    /** The chunks present within {@code radius} of {@code pos}, writable within {@code writeRadius}. */
    private WorldGenRegion region(ChunkPos pos, int radius, int writeRadius) {
        List<ChunkAccess> chunks = new ArrayList<>((2 * radius + 1) * (2 * radius + 1));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long key = ChunkPos.asLong(pos.x + dx, pos.z + dz);
                ChunkAccess chunk = loadedChunks.get(key);
                if (chunk == null) chunk = protoChunks.get(key);
                if (chunk != null) chunks.add(chunk);
            }
        }
        return new WorldGenRegion(level, chunks, pos, writeRadius);
    }

    /** The finished chunk joins the level: loaded, and announced with {@link ChunkEvent.Load}. */
    private LevelChunk promote(ChunkAccess chunk) {
        long key = chunk.getPos().toLong();
        LevelChunk full = new LevelChunk(level, (ProtoChunk) chunk);
        full.setPersistedStatus(ChunkStatus.FULL);
        full.markUsed(level.getGameTime());
        protoChunks.remove(key);
        loadedChunks.put(key, full);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(full, level));
        return full;
    }

    /** Asks for the chunks within {@code distance} of {@code pos} to be loaded. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        long expiry = type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE;
        synchronized (regionTickets) {
            regionTickets.put(new RegionTicket<>(type, pos, distance, value), expiry);
        }
    }

    /** Loads (generating if needed) the chunks in view of {@code player}, where he now stands. */
    public void move(ServerPlayer player) {
        ChunkPos center = player.chunkPosition();
        for (int dx = -PLAYER_VIEW_DISTANCE; dx <= PLAYER_VIEW_DISTANCE; dx++) {
            for (int dz = -PLAYER_VIEW_DISTANCE; dz <= PLAYER_VIEW_DISTANCE; dz++) {
                getChunk(center.x + dx, center.z + dz, ChunkStatus.FULL, true);
            }
        }
    }

    /**
     * One tick: drops expired tickets, loads what tickets and players ask for (while
     * {@code hasTime} allows, within a budget), and every second unloads idle chunks.
     */
    public void tick(BooleanSupplier hasTime) {
        long now = level.getGameTime();
        List<long[]> wanted = new ArrayList<>();
        synchronized (regionTickets) {
            regionTickets.values().removeIf(expiry -> expiry <= now);
            for (RegionTicket<?> ticket : regionTickets.keySet()) {
                wanted.add(new long[] {ticket.pos().x, ticket.pos().z, ticket.distance()});
            }
        }
        for (ServerPlayer player : level.players()) {
            ChunkPos pos = player.chunkPosition();
            wanted.add(new long[] {pos.x, pos.z, PLAYER_VIEW_DISTANCE});
        }
        long start = System.nanoTime();
        boolean loadedOne = false;
        outer:
        for (long[] area : wanted) {
            for (int dx = (int) -area[2]; dx <= area[2]; dx++) {
                for (int dz = (int) -area[2]; dz <= area[2]; dz++) {
                    int x = (int) area[0] + dx, z = (int) area[1] + dz;
                    LevelChunk chunk = loadedChunks.get(ChunkPos.asLong(x, z));
                    if (chunk != null) {
                        chunk.markUsed(now);
                        continue;
                    }
                    if (loadedOne && (!hasTime.getAsBoolean() || System.nanoTime() - start > LOAD_BUDGET_NANOS)) {
                        break outer;
                    }
                    getChunk(x, z, ChunkStatus.FULL, true);
                    loadedOne = true;
                }
            }
        }
        if (now % 20 == 0) unloadIdle(now, wanted);
    }

    private void unloadIdle(long now, List<long[]> kept) {
        synchronized (generationLock) {
            for (Iterator<Map.Entry<Long, LevelChunk>> it = loadedChunks.entrySet().iterator(); it.hasNext(); ) {
                LevelChunk chunk = it.next().getValue();
                if (now - chunk.lastUsedTick() <= UNLOAD_DELAY || isKept(chunk.getPos(), kept)) continue;
                saveChunk(chunk);
                it.remove();
            }
            for (Iterator<Map.Entry<Long, ChunkAccess>> it = protoChunks.entrySet().iterator(); it.hasNext(); ) {
                ChunkAccess chunk = it.next().getValue();
                if (now - chunk.lastUsedTick() <= PROTO_UNLOAD_DELAY) continue;
                saveChunk(chunk);
                it.remove();
            }
        }
    }

    private static boolean isKept(ChunkPos pos, List<long[]> kept) {
        for (long[] area : kept) {
            if (Math.abs(pos.x - area[0]) <= area[2] && Math.abs(pos.z - area[1]) <= area[2]) return true;
        }
        return false;
    }

    /** Writes every chunk in memory that holds unsaved changes. */
    public void save() {
        synchronized (generationLock) {
            for (LevelChunk chunk : loadedChunks.values()) saveChunk(chunk);
            for (ChunkAccess chunk : protoChunks.values()) saveChunk(chunk);
        }
    }

    private Path chunkFile(int x, int z) {
        // One file per chunk; Minecraft packs 32 by 32 chunks into each region file,
        // r.<x>.<z>.mca.
        return regionFolder.resolve("c." + x + "." + z + ".dat");
    }

    private void saveChunk(ChunkAccess chunk) {
        if (regionFolder == null || !chunk.isUnsaved()) return;
        ChunkPos pos = chunk.getPos();
        try {
            Files.createDirectories(regionFolder);
            Path file = chunkFile(pos.x, pos.z);
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            NbtIo.writeCompressed(ChunkSerializer.write(level, chunk), temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            savedChunks.add(pos.toLong());
            chunk.setUnsaved(false);
        } catch (IOException e) {
            LOGGER.error("Could not save chunk {}", pos, e);
        }
    }

    private ChunkAccess readChunk(int x, int z) {
        if (regionFolder == null || !savedChunks.contains(ChunkPos.asLong(x, z))) return null;
        try {
            return ChunkSerializer.read(level, new ChunkPos(x, z),
                    NbtIo.readCompressed(chunkFile(x, z), NbtAccounter.unlimitedHeap()));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read chunk [{}, {}]; generating it anew", x, z, e);
            return null;
        }
    }

    /** One region ticket. */
    protected record RegionTicket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
