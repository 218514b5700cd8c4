// Stand-in for Minecraft's ServerChunkCache, written for this project: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A server level's chunks: its generator and noise, the loaded full chunks, and the region
 * tickets asking for chunks to be loaded.
 */
public class ServerChunkCache {

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    /** Loaded full chunks by packed {@link ChunkPos}. */
    protected final Map<Long, LevelChunk> loadedChunks = new ConcurrentHashMap<>();
    /** Region tickets in the order they were added; the ticking game acts on them. */
    protected final List<RegionTicket<?>> regionTickets = Collections.synchronizedList(new ArrayList<>());

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState,
                            ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = generatorState;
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
        LevelChunk chunk = loadedChunks.get(ChunkPos.asLong(x, z));
        if (chunk != null || !load) return chunk;
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    /**
     * The chunk having reached {@code status}: a loaded full chunk serves any status. Null when
     * it is not there and {@code load} is false.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunk(x, z, load);
    }

    /** Asks for the chunks within {@code distance} of {@code pos} to be loaded. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        regionTickets.add(new RegionTicket<>(type, pos, distance, value));
    }

    /** One region ticket. */
    protected record RegionTicket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
