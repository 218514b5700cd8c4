package com.callaria.gen2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Solid surface heights of a noise-generated world, baked a whole chunk (all 256 columns) at a
 * time and cached per chunk.
 *
 * <p>A column's solid top is the generator's {@code OCEAN_FLOOR_WG} base height minus one, the
 * same figure the fallbacks in {@link SurfaceEstimator} use.
 */
public final class ChunkHeightBaker {
    /** One baker per world; dropped by {@link #reset()} at server stop. */
    private static final Map<ServerLevel, ChunkHeightBaker> BAKERS = new ConcurrentHashMap<>();

    private final ServerLevel world;
    private final ChunkGenerator generator;
    private final RandomState noise;
    /** Baked chunks keyed by {@link ChunkPos#asLong}; each holds 256 heights, index (z << 4) | x. */
    private final Map<Long, int[]> chunks = new ConcurrentHashMap<>();

    private ChunkHeightBaker(ServerLevel world, ChunkGenerator generator) {
        this.world = world;
        this.generator = generator;
        // The world's own noise state, so baked heights match what the generator builds there.
        this.noise = world.getChunkSource().randomState();
    }

    /**
     * The world's baker, or {@code null} when the world is absent or its generator is not
     * noise-based.
     */
    public static ChunkHeightBaker forWorld(ServerLevel world) {
        if (world == null) return null;
        ChunkGenerator generator = world.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator)) return null;
        // One baker per world instance. The generator passed in is the one just checked to be
        // noise-based.
        return BAKERS.computeIfAbsent(world, w -> new ChunkHeightBaker(w, generator));
    }

    /** The solid top Y of the column at (x, z); bakes its chunk on first use. */
    public int solidTopY(int x, int z) {
        // Arithmetic shift, so negative columns land in the right chunk: x = -1 gives chunk -1,
        // local 15. computeIfAbsent bakes each chunk once, and a second caller for the same chunk
        // gets that same array.
        int[] heights = chunks.computeIfAbsent(ChunkPos.asLong(x >> 4, z >> 4),
                key -> bake(x >> 4, z >> 4));
        // Same layout as bake's (dz << 4) | dx. For example, x = -1 and z = 17 give local 15, 1
        // and index 31.
        return heights[((z & 15) << 4) | (x & 15)];
    }

    private int[] bake(int chunkX, int chunkZ) {
        int[] heights = new int[256];
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                // OCEAN_FLOOR_WG gives the first Y above the top solid block, hence the minus one.
                heights[(dz << 4) | dx] = generator.getBaseHeight((chunkX << 4) + dx, (chunkZ << 4) + dz,
                        Heightmap.Types.OCEAN_FLOOR_WG, world, noise) - 1;
            }
        }
        return heights;
    }

    /** How many chunks this baker holds. */
    public int cachedChunks() {
        return chunks.size();
    }

    /** Drops every world's baker. */
    public static void reset() {
        BAKERS.clear();
    }
}
