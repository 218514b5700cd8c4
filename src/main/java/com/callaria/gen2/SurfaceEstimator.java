package com.callaria.gen2;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Estimate the solid surface Y at a column from the initial density function, without a full
 * vanilla heightmap query.
 *
 * <p>Walks Y from {@code maxY} downward in 8-block steps. As soon as the density reports a
 * value &gt; {@link #SOLID_DENSITY}, that sample is the coarse hit; the refining variant then
 * checks the 8-block window above it for a higher solid sample.
 *
 * <p>Estimates ignore jaggedness.
 */
public final class SurfaceEstimator {
    private SurfaceEstimator() {}

    /**
     * Samples with density strictly above this value count as solid ground.
     */
    private static final double SOLID_DENSITY = 0.390625;
    private static final int COARSE_STEP = 8;

    /** Memoised estimates per world, keyed by (x,z). Bounded — cleared wholesale at the cap, which
        only costs recomputation. */
    private static final java.util.concurrent.ConcurrentHashMap<ServerLevel,
            java.util.concurrent.ConcurrentHashMap<Long, Integer>> ESTIMATES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Once a world's map reaches about 524288 entries it is emptied completely rather than trimmed.
     * Concurrent writers may push it slightly past the cap.
     */
    private static final int ESTIMATE_CACHE_MAX = 512 * 1024;

    /** Drop all memoised estimates. */
    public static void clearCache() { ESTIMATES.clear(); }

    /**
     * Scan from {@code maxY} down to {@code minY} and return the Y of the topmost solid sample.
     * Returns {@code minY} if no surface found in range.
     */
    public static int estimateY(RandomState noise, int x, int z, int minY, int maxY) {
        return scan(noise.router().initialDensityWithoutJaggedness(), x, z, minY, maxY, true);
    }

    /**
     * World-aware estimate. Without a chunk height baker for the world it uses the generator's
     * {@code OCEAN_FLOOR_WG} base height minus one; otherwise the refined density scan,
     * memoised per column.
     */
    public static int estimateY(ServerLevel world, RandomState noise, int x, int z, int minY, int maxY) {
        // When there is no baker, the vanilla height is returned directly and is never put into
        // the estimate cache.
        if (ChunkHeightBaker.forWorld(world) == null) {
            return world.getChunkSource().getGenerator()
                .getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, world, noise) - 1;
        }
        // X goes in the high 32 bits and Z in the low 32 bits. Masking Z keeps a negative value
        // from sign-extending over the X half.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        java.util.concurrent.ConcurrentHashMap<Long, Integer> estimates =
                ESTIMATES.computeIfAbsent(world, w -> new java.util.concurrent.ConcurrentHashMap<>());
        Integer hit = estimates.get(key);
        if (hit != null) return hit;
        int y = scan(noise.router().initialDensityWithoutJaggedness(), x, z, minY, maxY, true);
        if (estimates.size() >= ESTIMATE_CACHE_MAX) estimates.clear();
        estimates.put(key, y);
        return y;
    }

    /**
     * Coarse-grained alternative: scan in 8-block steps and report the first solid sample
     * found, without refining.
     */
    public static int estimateYCoarse(ServerLevel world, RandomState noise, int x, int z, int minY, int maxY) {
        return estimateYCoarse(ScanEnv.of(world), noise, x, z, minY, maxY);
    }
    /** Env-based overload: without a chunk height baker it uses the generator's
        `getBaseHeight` from `ScanEnv.generator()`. */
    public static int estimateYCoarse(ScanEnv env, RandomState noise, int x, int z, int minY, int maxY) {
        if (ChunkHeightBaker.forWorld(env.world()) == null) {
            // This is the same fallback as in the world-aware estimateY, but the height accessor
            // comes from the env.
            return env.generator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, env.heightLimit(), noise) - 1;
        }
        return scan(noise.router().initialDensityWithoutJaggedness(), x, z, minY, maxY, false);
    }


    /** The solid top at a column: the world's chunk height baker when available, otherwise
        the generator's {@code OCEAN_FLOOR_WG} base height minus one. */
    public static int trueSurfaceY(ChunkGenerator generator,
                                    net.minecraft.world.level.LevelHeightAccessor world,
                                    RandomState noise, int x, int z) {
        if (world instanceof ServerLevel lv) {
            ChunkHeightBaker baker = ChunkHeightBaker.forWorld(lv);
            if (baker != null) return baker.solidTopY(x, z);
        }
        return generator.getBaseHeight(x, z,
                Heightmap.Types.OCEAN_FLOOR_WG, world, noise) - 1;
    }

    private static int scan(DensityFunction density, int x, int z, int minY, int maxY, boolean refine) {
        int coarseHit = Integer.MIN_VALUE; // marker
        // The steps start at maxY, so the samples fall on maxY, maxY-8, and so on down, and do not
        // land on multiples of 8. minY is sampled only if it lies on that sequence.
        for (int y = maxY; y >= minY; y -= COARSE_STEP) {
            if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > SOLID_DENSITY) {
                coarseHit = y;
                break;
            }
        }
        if (coarseHit == Integer.MIN_VALUE) return minY;
        if (!refine) return coarseHit;
        // Between two coarse samples only the window just above the hit can hold a higher solid Y.
        // If the coarse hit is at 64, the loop tests Y 71 down to 65.
        for (int y = coarseHit + COARSE_STEP - 1; y > coarseHit; y--) {
            if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > SOLID_DENSITY) {
                return y;
            }
        }
        return coarseHit;
    }

    /**
     * Diagnostic: time the density estimate and the chunk baker against vanilla's base height
     * over a shared grid of sample columns, reporting time per column and error.
     */
    public static String benchmark(ServerLevel world, int centerX, int centerZ, int samples) {
        ChunkGenerator gen = world.getChunkSource().getGenerator();
        RandomState noise = world.getChunkSource().randomState();
        int minY = world.getMinBuildHeight();
        int maxY = minY + world.dimensionType().logicalHeight();
        // Columns form a square side×side grid, so the actual count can be larger than samples;
        // asking for 10 gives 4×4 = 16. samples must be positive, or n stays 0 and the averages
        // divide by zero.
        int side = (int) Math.ceil(Math.sqrt(samples));
        int spacing = 16; // one column per chunk
        ChunkHeightBaker baker = ChunkHeightBaker.forWorld(world);
        int n = 0;
        long cheapNs = 0, bakedNs = 0, vanillaNs = 0;
        long errSum = 0, bakedErrSum = 0;
        int errMax = 0, bakedErrMax = 0;
        for (int gz = 0; gz < side; gz++) for (int gx = 0; gx < side; gx++) {
            int x = centerX + (gx - side / 2) * spacing;
            int z = centerZ + (gz - side / 2) * spacing;
            long t = System.nanoTime();
            int cheap = estimateY(noise, x, z, minY, maxY);
            cheapNs += System.nanoTime() - t;
            int baked = Integer.MIN_VALUE;
            if (baker != null) {
                t = System.nanoTime();
                baked = baker.solidTopY(x, z);
                bakedNs += System.nanoTime() - t;
            }
            t = System.nanoTime();
            // Ground truth uses the same OCEAN_FLOOR_WG height minus one as the fallbacks above,
            // so the error figures compare like with like.
            int truth = gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, world, noise) - 1;
            vanillaNs += System.nanoTime() - t;
            errSum += Math.abs(cheap - truth);
            errMax = Math.max(errMax, Math.abs(cheap - truth));
            if (baked != Integer.MIN_VALUE) {
                bakedErrSum += Math.abs(baked - truth);
                bakedErrMax = Math.max(bakedErrMax, Math.abs(baked - truth));
            }
            n++;
        }
        String bakedLine = baker == null
            ? "  chunk baker: UNAVAILABLE — this world is not noise-generated, everything falls back to vanilla (#137)"
            : String.format(
                "  chunk baker    (all 256 cols per pass): %.3f ms/col | error avg %.1f max %d | %d chunks cached",
                bakedNs / 1e6 / n, (double) bakedErrSum / n, bakedErrMax, baker.cachedChunks());
        return String.format(
            "gen2bench: %d columns around %d, %d (%d-block grid)%n"
            + "  corridor estimate (noise, no jaggedness): %.3f ms/col | error avg %.1f max %d%n"
            + "%s%n"
            + "  vanilla getHeight      (ground truth): %.3f ms/col",
            n, centerX, centerZ, spacing,
            cheapNs / 1e6 / n, (double) errSum / n, errMax, bakedLine,
            vanillaNs / 1e6 / n);
    }

}
