package com.callaria.gen2;

import com.callaria.Routes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Route planner: A* over the height field plus a slope cost, then Chaikin to
 * round the corners. Route parameters are read from the settings at plan time.
 * When every attempt fails, the returned plan is marked failed.
 */
public final class RoutePlanner {
    /** Grid step of the fine search, in blocks. */
    public static final int STEP = 8;

    /** Halo around the bbox, in blocks. */
    private static final int MARGIN = 64;

    /** Wider halo and looser slope cap for the retry. */
    private static final int WIDE_MARGIN = 192;

    /** Largest height change allowed between neighbouring grid points. */
    private static final int MAX_SLOPE_PER_STEP = 6;

    /**
     * Used with WIDE_MARGIN by both wide attempts, the last of them with free endpoints.
     */
    private static final int WIDE_SLOPE = 8;

    public static final int MAX_CORRIDOR_MARGIN = 208;

    /** Cost per squared height step, on top of the step cost itself. */
    private static final double SLOPE_COST = 1.5D;

    /** Roads prefer land. Water crossings are still allowed, just not as
     *  the first choice. */
    private static final double WATER_COST = 8.0D;

    /** Extra cost over frozen ocean, paid on top of WATER_COST. */
    private static final double FROZEN_WATER_COST = 12.0D;

    /** Cost per 45-degree change of bearing. */
    private static final double TURN_COST = 0.8D;

    /**
     * Clearance around foreign towns: a soft disc, full TOWN_COST at the
     * center, zero at TOWN_CLEARANCE, quadratic in between.
     *
     * KEEP_OUT_COST is the peak used for committed road claims and
     * landmark boxes.
     */
    private static final int TOWN_CLEARANCE = 96;
    /**
     * Peak cost at a town centre. KEEP_OUT_COST, at 120, is more than twice the 54 a step at the
     * normal slope cap costs.
     */
    private static final double TOWN_COST = 26.0D;
    private static final double KEEP_OUT_COST = 120.0D;

    /** Soft box around a landmark, so routes go around it instead of
     *  crossing it. */
    private static final int LANDMARK_MARGIN = 8;

    /** Attraction around the landmark chosen for an edge: a cost discount
     *  on the ring outside LANDMARK_MARGIN, peaking mid-ring and falling
     *  to zero at its edges, so the route passes by the site, never onto it. */
    private static final int LANDMARK_PULL_RING = 16;
    /**
     * Multiplied by route_landmark_pull capped at 10, so the discount never exceeds 0.8, below the
     * 1.0 cost of a straight step.
     */
    private static final double LANDMARK_PULL_PER_STEP = 0.08D;

    /** A* gives up after this many expansions. */
    private static final int MAX_EXPANSIONS = 200_000;

    /**
     * Deliberate wobble: perpendicular sine sway, scaled by
     * route_curviness. Deterministic per edge key, so the plan cache
     * stays truthful. Amplitude tapers to zero at the ends.
     */
    private static final double SWAY_BASE_WAVE = 150.0D;
    private static final double SWAY_VAR_WAVE = 90.0D;
    private static final double SWAY_DAMPING = 0.5625D;
    /** Amplitude cap as a fraction of route length, so short edges
     *  cannot wobble into hairpins. */
    private static final double SWAY_MAX_AMP_FRACTION = 0.03D;
    private static final double SWAY_TAPER = 80.0D;
    /** Points this close to a water point get no sway, so crossings
     *  stay straight. */
    private static final int SWAY_BRIDGE_CLEAR = 1;
    /** Points over which sway ramps back in beyond that. */
    private static final int SWAY_BRIDGE_RAMP = 2;

    /** Surface Y is sampled every this many line cells and interpolated
     *  in between. */
    private static final int Y_SAMPLE_SPACING = 4;

    /** With baked heights the surface is sampled at every cell. */
    private static final int Y_SAMPLE_SPACING_BAKED = 1;

    /** Line cells within this distance of a non-fork endpoint are trimmed. */
    private static final int STANDOFF = 20;

    /** Terrain this far above the graded bed marks a cave. */
    private static final int SEC_MAX_CUT = 10;

    /** A bed this far above the terrain marks a bridge. */
    private static final int SEC_MAX_FILL = 12;

    /** Cave runs shorter than this dissolve to road. */
    private static final int SEC_MIN_CAVE_RUN = 16;

    /** Portal band width around cave runs. */
    public static final int SEC_MOUTH_MARGIN = 24;

    /** Water runs up to this many cells are bridges, longer ones aquatic. */
    private static final int RIVER_SPAN = 40;

    /** All-road gaps up to this long between bridge cells are filled as
     *  bridge. */
    private static final int BRIDGE_MERGE_GAP = 6;

    /** Bridge runs shorter than this that do not touch water dissolve to
     *  road. */
    private static final int SEC_MIN_BRIDGE_RUN = 5;

    /** Abutment band width around bridge runs. */
    public static final int SEC_ABUTMENT_MARGIN = 20;

    /** Section tags produced by the classifier, one per cell. */
    private static final byte SEC_ROAD = 0;
    private static final byte SEC_CAVE = 1;
    private static final byte SEC_BRIDGE = 2;
    private static final byte SEC_AQUATIC = 3;
    private static final byte SEC_SUBAQUATIC = 4;
    private static final byte SEC_PORTAL = 5;
    private static final byte SEC_ABUTMENT = 6;

    /**
     * Returns the normal fine-grid cap; the wide attempts use WIDE_SLOPE instead.
     */
    public static int maxSlopePerStep() {
        return MAX_SLOPE_PER_STEP;
    }

    private RoutePlanner() {}

    /** What planning produces. */
    public record Plan(long[] cells, int[] cellYs, byte[] sections,
                       boolean failed, long hash, int samples, long millis) {}

    /** True when this section tag is over water. */
    public static boolean isWaterSection(byte section) {
        return section == SEC_AQUATIC || section == SEC_SUBAQUATIC;
    }

    /** True when this section tag is a bridge span. */
    public static boolean isBridgeSection(byte section) { return section == SEC_BRIDGE; }

    /** The plan cache: seed and edge key → plan, computed once and joined
     *  by every other caller. */
    private static final java.util.Map<String,
            java.util.concurrent.CompletableFuture<Plan>> CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int COARSE_MULT = 4;
    private static final int CORRIDOR_HALF_WIDTH = 4;

    public static Plan plan(ServerLevel world, SettlementGraph.Edge edge) {
        // The key includes the world seed, so a plan is never reused for another seed.
        String key = world.getSeed() + ":" + Long.toHexString(edge.key());
        java.util.concurrent.CompletableFuture<Plan> future = CACHE.get(key);
        if (future == null) {
            java.util.concurrent.CompletableFuture<Plan> mine = new java.util.concurrent.CompletableFuture<>();
            // putIfAbsent decides which caller computes: a thread that loses the race gets the
            // winner's future and only waits on it, so a key is never computed twice at once.
            future = CACHE.putIfAbsent(key, mine);
            if (future == null) {
                future = mine;
                try {
                    mine.complete(compute(world, edge));
                } catch (Throwable t) {
                    // The key is removed before the future fails, so a later call for this edge
                    // computes again instead of rejoining the stored failure.
                    CACHE.remove(key, mine);
                    mine.completeExceptionally(t);
                }
            }
        }
        // Blocks until the plan is ready; if the computing call threw, join throws a
        // CompletionException wrapping that error.
        return future.join();
    }

    /** Non-blocking peek: the plan only if it has already been computed
     *  successfully, otherwise null. */
    public static Plan cachedPlan(ServerLevel world, SettlementGraph.Edge edge) {
        java.util.concurrent.CompletableFuture<Plan> future = CACHE.get(
                world.getSeed() + ":" + Long.toHexString(edge.key()));
        // Only a normally completed future yields a plan; pending and failed ones give null
        // without blocking.
        return future != null && future.isDone() && !future.isCompletedExceptionally()
                ? future.getNow(null) : null;
    }

    /** Fire-and-forget warmup: starts planning {@code edge} on the
     *  PLANNING pool unless the edge is already in the cache. */
    public static void warm(ServerLevel world, SettlementGraph.Edge edge) {
        // Only a shortcut: if two warmups race, putIfAbsent in plan still lets just one compute.
        if (CACHE.containsKey(world.getSeed() + ":" + Long.toHexString(edge.key()))) return;
        // The returned plan is dropped here; plan keeps it in the cache.
        RouteWorkers.runAsync(RouteWorkers.Role.PLANNING, () -> plan(world, edge));
    }

    /** Drops every memoised plan and the road position cache. */
    public static void clearCache() {
        // Both caches are cleared, so the next plan call computes from scratch.
        RoadPositionQuery.clearCache();
        CACHE.clear();
    }

    private static Plan compute(ServerLevel world, SettlementGraph.Edge edge) {
        long t0 = System.nanoTime();
        long bench = Gen2Bench.start();
        Gen2Progress.startEdge(edge);
        Gen2Progress.setPhase(Gen2Progress.Phase.PLANNING);
        try {
            // The guided attempt runs only at network revision 2 or later. When its coarse search
            // finds nothing it returns null, and the plain attempt follows. Attempts go from
            // narrowest and strictest to widest and loosest; the first success wins.
            Plan plan = Gen2Progress.networkRevision() >= 2
                    ? attempt(world, edge, MARGIN, MAX_SLOPE_PER_STEP, false, t0, true) : null;
            if (plan == null) plan = attempt(world, edge, MARGIN, MAX_SLOPE_PER_STEP, false, t0, false);
            if (plan == null) {
                plan = attempt(world, edge, WIDE_MARGIN, WIDE_SLOPE, false, t0, false);
                if (plan != null) {
                    Routes.LOGGER.info("[Routes gen2] plan {} -> {} needed the WIDE retry.", edge.a(), edge.b());
                }
            }
            if (plan == null) {
                // Last resort: an endpoint may stand on ground too steep to leave.
                plan = attempt(world, edge, WIDE_MARGIN, WIDE_SLOPE, true, t0, false);
                if (plan != null) {
                    Routes.LOGGER.info("[Routes gen2] plan {} -> {} needed FREE ENDPOINTS (an endpoint stands on ground too steep to leave).",
                            edge.a(), edge.b());
                }
            }
            if (plan != null) return plan;

            // t0 is taken before the first attempt, so this time covers every retry.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            Routes.LOGGER.warn("[Routes gen2] plan FAILED {} -> {} after both attempts ({} ms).", edge.a(), edge.b(), ms);
            // A failed plan has empty arrays and hash 0. It completes the future normally and
            // stays cached, so this edge is not planned again until clearCache.
            return new Plan(new long[0], new int[0], new byte[0], true, 0L, 0, ms);
        } finally {
            // Runs on success, failure and exception alike, so progress tracking always closes the
            // edge.
            Gen2Progress.notePlanNanos(System.nanoTime() - t0);
            Gen2Progress.finishEdge();
            Gen2Bench.stop(Gen2Bench.Stage.PLAN, bench);
        }
    }

    private static Plan attempt(ServerLevel world, SettlementGraph.Edge edge, int margin, int maxSlope,
                                boolean freeEndpoints, long t0, boolean guided) {
        RandomState noise = world.getChunkSource().randomState();
        net.minecraft.world.level.biome.BiomeSource biomeSource
                = world.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler multiNoise = noise.sampler();
        int minWorldY = world.getMinBuildHeight();
        int maxWorldY = minWorldY + world.dimensionType().logicalHeight();
        int seaLevel = world.getSeaLevel();
        int ax = edge.a().x();
        int az = edge.a().z();
        int bx = edge.b().x();
        int bz = edge.b().z();

        int minX = Math.min(ax, bx) - margin;
        int maxX = Math.max(ax, bx) + margin;
        int minZ = Math.min(az, bz) - margin;
        int maxZ = Math.max(az, bz) + margin;
        // With ax 0, bx 100 and margin 64, minX is −64 and maxX 164, so w = 228 / 8 + 1 = 29
        // points.
        int w = (maxX - minX) / STEP + 1;
        int d = (maxZ - minZ) / STEP + 1;

        int[] heights = new int[w * d];
        Arrays.fill(heights, Integer.MIN_VALUE);
        int[] sampleCount = {0};

        // Estimates memoise: A* touches each lattice point several times.
        IntUnaryOperator sample = index -> {
            // MIN_VALUE marks an unsampled point; each point is estimated once per attempt and
            // counted in sampleCount.
            if (heights[index] == Integer.MIN_VALUE) {
                sampleCount[0]++;
                heights[index] = SurfaceEstimator.estimateY(world, noise,
                        minX + (index % w) * STEP, minZ + (index / w) * STEP, minWorldY, maxWorldY);
            }
            return heights[index];
        };

        // Frozen ocean costs extra to cross; biome lookups memoise too.
        byte[] frozenCache = new byte[w * d]; // 0 unknown, 1 frozen, 2 no
        IntPredicate frozenOcean = index -> {
            if (frozenCache[index] == 0) {
                int blockX = minX + (index % w) * STEP;
                int blockZ = minZ + (index / w) * STEP;
                // aStar samples a cell before testing it here, so the height is normally known;
                // seaLevel is only a fallback.
                int blockY = heights[index] != Integer.MIN_VALUE ? heights[index] : seaLevel;
                String path = biomeSource.getNoiseBiome(QuartPos.fromBlock(blockX),
                                QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ), multiNoise)
                        .unwrapKey().map(k -> k.location().getPath()).orElse("");
                frozenCache[index] = (byte) (path.contains("frozen") && path.contains("ocean") ? 1 : 2);
            }
            return frozenCache[index] == 1;
        };

        // Hierarchical corridor: a 32-block coarse search first; only
        // the halo around its path opens to the fine search.
        boolean[] corridor = guided
                ? coarseCorridor(world, edge, noise, biomeSource, multiNoise,
                        minX, minZ, maxX, maxZ, w, d,
                        seaLevel, maxSlope, minWorldY, maxWorldY) : null;
        if (guided && corridor == null) return null; // coarse search found nothing

        double[] townPenalty = townPenalties(world, edge, minX, minZ, w, d, STEP);

        // Each endpoint lies at least margin blocks inside the box, so the offsets are positive
        // and the division snaps the endpoint down to a grid point.
        int start = (ax - minX) / STEP + ((az - minZ) / STEP) * w;
        int goal = (bx - minX) / STEP + ((bz - minZ) / STEP) * w;
        int[] from = aStar(sample, w, d, start, goal, seaLevel, maxSlope, frozenOcean, townPenalty,
                freeEndpoints, corridor);
        if (from == null) return null;

        List<int[]> pts = new ArrayList<>();
        // Walks the predecessors back from the goal; the walk ends at the start, whose predecessor
        // is -1.
        for (int i = goal; i != -1; i = from[i]) {
            pts.add(new int[]{minX + (i % w) * STEP, minZ + (i / w) * STEP});
        }
        Collections.reverse(pts);

        // Points over water get damped sway so crossings stay straight.
        boolean[] crossing = null;
        if (Routes.cfg().route_straight_bridges) {
            crossing = new boolean[pts.size()];
            for (int i = 0; i < pts.size(); i++) {
                int gx = (pts.get(i)[0] - minX) / STEP;
                int gz = (pts.get(i)[1] - minZ) / STEP;
                // Indexed like pts before sway. The smoothing passes change the point count, so
                // only sway reads this. The seaLevel − 1 test matches the water test in aStar.
                crossing[i] = sample.applyAsInt(gx + gz * w) < seaLevel - 1;
            }
        }
        sway(pts, edge.key(), crossing);
        // Two smoothing passes.
        pts = chaikin(pts);
        pts = chaikin(pts);

        List<long[]> line = densify(pts);
        // Fork ends are not trimmed, so a branch reaches its junction cell.
        trimEnds(line, edge);
        // A line this short after trimming counts as a failed attempt, so compute moves on to the
        // next attempt.
        if (line.size() < 8) return null;

        // Sample the true surface along the line and interpolate in between.
        ChunkGenerator generator = world.getChunkSource().getGenerator();
        boolean baked = ChunkHeightBaker.forWorld(world) != null;
        int spacing = baked ? Y_SAMPLE_SPACING_BAKED : Y_SAMPLE_SPACING;
        double[] y = new double[line.size()];

        int lastSampled = -1;
        for (int i = 0; i < line.size(); i += spacing) {
            int x = unpackX(line.get(i)[0]), z = unpackZ(line.get(i)[0]);
            y[i] = SurfaceEstimator.trueSurfaceY(generator, world, noise, x, z);
            sampleCount[0]++;
            if (lastSampled >= 0) {
                for (int j = lastSampled + 1; j < i; j++) {
                    // With samples at 0 and 4, cell 1 lies a quarter of the way from y[0] to y[4].
                    double f = (double) (j - lastSampled) / (i - lastSampled);
                    y[j] = y[lastSampled] * (1 - f) + y[i] * f;
                }
            }
            lastSampled = i;
        }

        // The last cell is sampled even when it falls between sample positions: 10 cells at
        // spacing 4 sample cells 0, 4 and 8, then 9.
        if (lastSampled < line.size() - 1) {
            int x = unpackX(line.get(line.size() - 1)[0]), z = unpackZ(line.get(line.size() - 1)[0]);
            y[line.size() - 1] = SurfaceEstimator.trueSurfaceY(generator, world, noise, x, z);
            sampleCount[0]++;
            for (int j = lastSampled + 1; j < line.size() - 1; j++) {
                double f = (double) (j - lastSampled) / (line.size() - 1 - lastSampled);
                y[j] = y[lastSampled] * (1 - f) + y[line.size() - 1] * f;
            }
        }

        // The raw samples feed the section classifier.
        double[] rawYs = y.clone();

        // Over water the bed sits above sea level.
        for (int i = 0; i < y.length; i++)
            if (rawYs[i] < seaLevel - 1) y[i] = Math.max(seaLevel + 1, y[i]);
        // Fork ends take the junction height, so every road meeting at a fork arrives at the same
        // Y; the grading passes leave pinned ends unchanged.
        boolean pinStart = edge.a().isFork();
        boolean pinEnd = edge.b().isFork();
        if (pinStart) y[0] = junctionY(generator, world, noise, edge.a(), seaLevel);
        if (pinEnd) y[y.length - 1] = junctionY(generator, world, noise, edge.b(), seaLevel);
        gradeLimit(y, pinStart, pinEnd);
        // Repeated because gradeLimit may have lowered water cells below seaLevel + 1 to meet
        // lower land nearby.
        for (int i = 0; i < y.length; i++)
            if (rawYs[i] < seaLevel - 1) y[i] = Math.max(y[i], seaLevel + 1);

        // Lift cells the water clamp left more than one grade step below a neighbour.
        raiseToGrade(y, pinStart, pinEnd);

        byte[] sections = classifySections(rawYs, y, seaLevel);
        long[] cells = new long[line.size()];
        int[] cellYs = new int[line.size()];
        // FNV-1a offset basis and prime. Each cell is mixed as one 64-bit word with the rounded Y
        // shifted into the top 16 bits; section tags are not hashed.
        long hash = 0xcbf29ce484222325L; // FNV-1a over cells and heights
        for (int i = 0; i < cells.length; i++) {
            cells[i] = line.get(i)[0];
            cellYs[i] = (int) Math.round(y[i]);
            hash ^= cells[i] ^ ((long) cellYs[i] << 48);
            hash *= 0x100000001b3L;
        }

        // Includes the time of any earlier attempts that failed.
        long ms = (System.nanoTime() - t0) / 1_000_000;
        Routes.LOGGER.info("[Routes gen2] plan {} -> {}: {} cells, {} samples, {} ms, hash={}",
                edge.a(), edge.b(), cells.length, sampleCount[0], ms, String.format("%016x", hash));
        return new Plan(cells, cellYs, sections, false, hash, sampleCount[0], ms);
    }

    /** Line classifier: per-cell section tags from the raw samples and the
     * graded bed. Bridge decks are levelled in {@code bed}. */
    private static byte[] classifySections(double[] rawTerrain, double[] bed, int seaLevel) {
        int n = rawTerrain.length;
        byte[] sec = new byte[n];
        for (int i = 0; i < n; ) {
            boolean water = rawTerrain[i] < seaLevel - 1;
            if (!water) {
                double rise = rawTerrain[i] - bed[i]; // terrain above the bed: a cut
                sec[i] = rise > SEC_MAX_CUT ? SEC_CAVE
                        : bed[i] - rawTerrain[i] > SEC_MAX_FILL ? SEC_BRIDGE : SEC_ROAD;
                i++;
                continue;
            }
            int j = i;
            double deepest = seaLevel;
            while (j < n && rawTerrain[j] < seaLevel - 1) {
                deepest = Math.min(deepest, rawTerrain[j]);
                j++;
            }
            // Water runs up to RIVER_SPAN cells become bridge, longer ones aquatic; later passes
            // never rewrite aquatic cells.
            byte kind = j - i <= RIVER_SPAN ? SEC_BRIDGE : SEC_AQUATIC;
            for (int k = i; k < j; k++) sec[k] = kind;
            i = j;
        }
        // Order matters. Gaps merge before short runs dissolve, so short pieces joined into a
        // longer run survive. Decks are levelled over the final runs. Caves dissolve before portal
        // bands are drawn, so only caves that survive get portals. Portal bands come before
        // abutment bands, and both overwrite only road, so a cell near both stays portal.
        mergeBridgeGaps(sec);
        dissolveShortBridges(sec, rawTerrain, seaLevel);
        dissolveShortCaves(sec);
        levelDecks(sec, bed);
        markPortalBands(sec);
        markAbutmentBands(sec);
        return sec;
    }

    /** Fills gaps of up to BRIDGE_MERGE_GAP road cells between bridge cells
     * with bridge, when the whole gap is road. */
    private static void mergeBridgeGaps(byte[] sec) {
        int lastBridge = -1;
        for (int i = 0; i < sec.length; i++) {
            if (sec[i] != SEC_BRIDGE) continue;
            // Bridge cells at 10 and 15 leave a gap of 4, cells 11 to 14, filled only if all four
            // are road.
            if (lastBridge >= 0 && i - lastBridge > 1 && i - lastBridge - 1 <= BRIDGE_MERGE_GAP) {
                boolean fillable = true;
                for (int j = lastBridge + 1; j < i; j++)
                    if (sec[j] != SEC_ROAD) { fillable = false; break; }
                if (fillable) Arrays.fill(sec, lastBridge + 1, i, SEC_BRIDGE);
            }
            lastBridge = i;
        }
    }

    /** Dissolves bridge runs shorter than SEC_MIN_BRIDGE_RUN to road, unless
     * the run lies over water or touches an aquatic section. */
    private static void dissolveShortBridges(byte[] sec, double[] rawTerrain, int seaLevel) {
        for (int i = 0; i < sec.length; ) {
            if (sec[i] != SEC_BRIDGE) { i++; continue; }
            int j = i;
            boolean overWater = false;
            while (j < sec.length && sec[j] == SEC_BRIDGE) {
                overWater |= rawTerrain[j] < seaLevel - 1;
                // A bridge run with any cell over water, or next to an aquatic cell, survives
                // however short it is.
                overWater |= j > 0 && sec[j - 1] == SEC_AQUATIC;
                overWater |= j + 1 < sec.length && sec[j + 1] == SEC_AQUATIC;
                j++;
            }
            if (j - i < SEC_MIN_BRIDGE_RUN && !overWater) Arrays.fill(sec, i, j, SEC_ROAD);
            i = j;
        }
    }

    /** Makes the bed of each bridge run linear between its end cells. */
    private static void levelDecks(byte[] sec, double[] bed) {
        for (int i = 0; i < sec.length; ) {
            if (sec[i] != SEC_BRIDGE) { i++; continue; }
            int j = i;
            while (j < sec.length && sec[j] == SEC_BRIDGE) j++;
            int last = j - 1;
            // Runs of one or two cells have no interior and stay as they are. The levelled values
            // are written into bed, which becomes cellYs.
            if (last > i) {
                double y0 = bed[i];
                double y1 = bed[last];
                for (int k = i + 1; k < last; k++)
                    bed[k] = y0 + (y1 - y0) * (k - i) / (last - i);
            }
            i = j;
        }
    }

    /** Abutment band: road cells within SEC_ABUTMENT_MARGIN of a bridge
     * cell, either side. */
    private static void markAbutmentBands(byte[] sec) {
        byte[] out = sec.clone();
        for (int i = 0; i < sec.length; i++) {
            if (sec[i] != SEC_BRIDGE) continue;
            for (int d = 1; d <= SEC_ABUTMENT_MARGIN; d++) {
                if (i - d >= 0 && sec[i - d] == SEC_ROAD) out[i - d] = SEC_ABUTMENT;
                if (i + d < sec.length && sec[i + d] == SEC_ROAD) out[i + d] = SEC_ABUTMENT;
            }
        }
        System.arraycopy(out, 0, sec, 0, sec.length);
    }

    /** Dissolves cave runs shorter than SEC_MIN_CAVE_RUN to road. */
    private static void dissolveShortCaves(byte[] sec) {
        for (int i = 0; i < sec.length; ) {
            if (sec[i] != SEC_CAVE) { i++; continue; }
            int j = i;
            while (j < sec.length && sec[j] == SEC_CAVE) j++;
            if (j - i < SEC_MIN_CAVE_RUN) Arrays.fill(sec, i, j, SEC_ROAD);
            i = j;
        }
    }

    /** Portal band: road cells within SEC_MOUTH_MARGIN of a cave cell,
     * either side. */
    private static void markPortalBands(byte[] sec) {
        byte[] out = sec.clone();
        for (int i = 0; i < sec.length; i++) {
            if (sec[i] != SEC_CAVE) continue;
            for (int d = 1; d <= SEC_MOUTH_MARGIN; d++) {
                if (i - d >= 0 && sec[i - d] == SEC_ROAD) out[i - d] = SEC_PORTAL;
                if (i + d < sec.length && sec[i + d] == SEC_ROAD) out[i + d] = SEC_PORTAL;
            }
        }
        System.arraycopy(out, 0, sec, 0, sec.length);
    }

    /** Offsets interior points perpendicular to the line by a sine wave
     * whose amplitude, wave length and phase derive from the edge key. */
    private static void sway(List<int[]> pts, long edgeKey, boolean[] crossing) {
        int curviness = Routes.cfg().route_curviness;
        // Fewer than 4 points, or curviness 0 or less, leaves the path as it is.
        if (pts.size() < 4 || curviness <= 0) return;

        // With route_curviness 10 and floorMod(key, 1000) = 500 this gives (10 + 0.5 × 6) × 0.5625
        // ≈ 7.3 blocks, before the length cap; a 200-block route caps it at 6.
        double amp = (curviness + Math.floorMod(edgeKey, 1000) / 1000.0 * (curviness * 0.6)) * SWAY_DAMPING;
        // The wave length lies in [150, 240) blocks and the phase in [0, 2π), both from further
        // key bits, so replanning an edge gives the same sway.
        double wave = SWAY_BASE_WAVE + Math.floorMod(edgeKey >>> 10, 1000) / 1000.0 * SWAY_VAR_WAVE;
        double phase = Math.floorMod(edgeKey >>> 20, 1000) / 1000.0 * Math.PI * 2.0;

        // Arc length cumulative: the taper follows distance, not vertex count.
        double total = 0.0;
        double[] progress = new double[pts.size()];
        for (int i = 1; i < pts.size(); i++) {
            total += Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
            progress[i] = total;
        }
        // Cap the amplitude relative to route length.
        amp = Math.min(amp, total * SWAY_MAX_AMP_FRACTION);

        // Damp sway near water crossings.
        double[] spanDamping = spanDamping(crossing, pts.size());

        for (int i = 1; i < pts.size() - 1; i++) {
            double dx = pts.get(i + 1)[0] - pts.get(i - 1)[0];
            double dz = pts.get(i + 1)[1] - pts.get(i - 1)[1];
            double len = Math.hypot(dx, dz);
            if (len < 1e-3) continue;
            // Within SWAY_TAPER blocks of either end the offset scales linearly to zero; the first
            // and last points are never moved.
            double taper = Math.min(1.0, Math.min(progress[i], total - progress[i]) / SWAY_TAPER);
            double off = Math.sin(progress[i] * (2.0 * Math.PI / wave) + phase) * amp * taper;
            if (spanDamping != null) off *= spanDamping[i];
            // (−dz, dx) / len is the unit normal. Points move in place in order, so the tangent at
            // point i already uses the moved point i − 1.
            pts.get(i)[0] += (int) Math.round(-dz / len * off);
            pts.get(i)[1] += (int) Math.round(dx / len * off);
        }
    }

    /** Per-point sway multiplier: 0 within SWAY_BRIDGE_CLEAR points of a
     * water point, ramping to 1 over SWAY_BRIDGE_RAMP points beyond it;
     * null when no point is over water or crossings are not tracked. */
    private static double[] spanDamping(boolean[] crossing, int n) {
        if (crossing == null) return null;
        int[] dist = new int[n];
        Arrays.fill(dist, Integer.MAX_VALUE);
        boolean any = false;
        for (int i = 0; i < n; i++) {
            if (!crossing[i]) continue;
            dist[i] = 0;
            any = true;
        }
        if (!any) return null;
        // Two sweeps give each point its distance, counted in points, to the nearest water point.
        for (int i = 1; i < n; i++)
            if (dist[i - 1] != Integer.MAX_VALUE) dist[i] = Math.min(dist[i], dist[i - 1] + 1);
        for (int i = n - 2; i >= 0; i--)
            if (dist[i + 1] != Integer.MAX_VALUE) dist[i] = Math.min(dist[i], dist[i + 1] + 1);
        double[] f = new double[n];
        for (int i = 0; i < n; i++) {
            // Distances 0 and 1 give 0, distance 2 gives 0.5, 3 or more give 1.
            int past = dist[i] - SWAY_BRIDGE_CLEAR;
            f[i] = past <= 0 ? 0.0 : Math.min(1.0, past / (double) SWAY_BRIDGE_RAMP);
        }
        return f;
    }

    /** One pass of Chaikin corner cutting; the endpoints stay. */
    private static List<int[]> chaikin(List<int[]> pts) {
        // Under 3 points there is no corner; the same list comes back.
        if (pts.size() < 3) return pts;
        // Each pass turns n points into 2n: the two endpoints plus two per segment. Two passes
        // give four times as many points.
        List<int[]> out = new ArrayList<>(pts.size() * 2);
        // The endpoints stay unmoved, so the line still starts and ends on the nodes' grid points.
        out.add(pts.get(0));
        for (int i = 0; i < pts.size() - 1; i++) {
            int[] a = pts.get(i), b = pts.get(i + 1);
            out.add(new int[]{(int) Math.round(a[0] * 0.75 + b[0] * 0.25), (int) Math.round(a[1] * 0.75 + b[1] * 0.25)});
            out.add(new int[]{(int) Math.round(a[0] * 0.25 + b[0] * 0.75), (int) Math.round(a[1] * 0.25 + b[1] * 0.75)});
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /** Removes line cells within STANDOFF of each endpoint that is not a fork. */
    private static void trimEnds(List<long[]> line, SettlementGraph.Edge edge) {
        // The test is strict: a cell exactly STANDOFF blocks from the endpoint stays.
        long standoffSq = STANDOFF * (long) STANDOFF;
        if (!edge.a().isFork()) {
            while (!line.isEmpty() && distSq(line.get(0)[0], edge.a().x(), edge.a().z()) < standoffSq) line.remove(0);
        }
        if (!edge.b().isFork()) {
            while (!line.isEmpty() && distSq(line.get(line.size() - 1)[0], edge.b().x(), edge.b().z()) < standoffSq)
                line.remove(line.size() - 1);
        }
    }

    private static long distSq(long packed, int x, int z) {
        long dx = unpackX(packed) - x;
        long dz = unpackZ(packed) - z;
        return dx * dx + dz * dz;
    }

    private static List<long[]> densify(List<int[]> pts) {
        List<long[]> line = new ArrayList<>();
        long last = Long.MIN_VALUE;
        for (int i = 0; i < pts.size() - 1; i++) {
            int[] a = pts.get(i), b = pts.get(i + 1);
            // Math.max(1, ...) keeps the division defined when two points coincide.
            int steps = Math.max(1, Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])));
            // Each later segment starts at t = 1, because its first point is the previous
            // segment's last. Stepping by the Chebyshev distance keeps consecutive cells touching,
            // diagonals included.
            for (int t = i == 0 ? 0 : 1; t <= steps; t++) {
                int x = a[0] + Math.round((b[0] - a[0]) * ((float) t / steps));
                int z = a[1] + Math.round((b[1] - a[1]) * ((float) t / steps));
                long p = pack(x, z);
                // Rounding or a zero-length segment can repeat a cell; only changes are kept.
                if (p != last) {
                    line.add(new long[]{p});
                    last = p;
                }
            }
        }
        return line;
    }

    /**
     * Limits the grade: neighbouring cells differ by at most
     * route_max_grade / 10 blocks, first by lowering peaks, then by
     * raising dips. Pinned ends are left untouched.
     */
    private static void gradeLimit(double[] y, boolean pinStart, boolean pinEnd) {
        // With route_max_grade 5 the limit is 0.5 blocks per cell. The two lowering passes already
        // bring unpinned neighbours within the limit; the raising passes matter beside a pinned
        // end, which is never written: with y[0] pinned at 100 and the rest at 50 they lift y[1]
        // to 99.5, y[2] to 99, and so on.
        double maxGrade = Routes.cfg().route_max_grade / 10.0;
        // lo and hi keep pinned ends from being written; they are still read as neighbours.
        int lo = pinStart ? 1 : 0;
        int hi = y.length - 1 - (pinEnd ? 1 : 0);
        for (int i = Math.max(1, lo); i <= hi; i++) y[i] = Math.min(y[i], y[i - 1] + maxGrade);
        for (int i = Math.min(y.length - 2, hi); i >= lo; i--) y[i] = Math.min(y[i], y[i + 1] + maxGrade);
        for (int i = Math.max(1, lo); i <= hi; i++) y[i] = Math.max(y[i], y[i - 1] - maxGrade);
        for (int i = Math.min(y.length - 2, hi); i >= lo; i--) y[i] = Math.max(y[i], y[i + 1] - maxGrade);
    }

    /** Surface height at a fork node, lifted above sea level over water. */
    private static int junctionY(ChunkGenerator generator, ServerLevel world,
                                 RandomState noise, SettlementGraph.Node node, int seaLevel) {
        int y = SurfaceEstimator.trueSurfaceY(generator, world, noise, node.x(), node.z());
        return y < seaLevel - 1 ? seaLevel + 1 : y;
    }

    /** Raises cells so none lies more than route_max_grade / 10 below a
     * neighbour; pinned ends are left untouched. */
    private static void raiseToGrade(double[] y, boolean pinStart, boolean pinEnd) {
        double maxGrade = Routes.cfg().route_max_grade / 10.0;
        int lo = pinStart ? 1 : 0;
        int hi = y.length - 1 - (pinEnd ? 1 : 0);
        for (int i = Math.max(1, lo); i <= hi; i++) y[i] = Math.max(y[i], y[i - 1] - maxGrade);
        for (int i = Math.min(y.length - 2, hi); i >= lo; i--) y[i] = Math.max(y[i], y[i + 1] - maxGrade);
    }

    /**
     * Coarse A* on a 32-block grid; returns the fine-grid cells around its
     * path and both endpoints. Returns null when the coarse grid is too
     * small, both endpoints share a coarse cell, or the coarse search fails.
     */
    private static boolean[] coarseCorridor(ServerLevel world, SettlementGraph.Edge edge,
                                            RandomState noise,
                                            net.minecraft.world.level.biome.BiomeSource biomeSource,
                                            Climate.Sampler multiNoise,
                                            int minX, int minZ, int maxX, int maxZ, int w, int d,
                                            int seaLevel, int maxSlope, int minWorldY, int maxWorldY) {
        final int coarseStep = 32;
        int cw = (maxX - minX) / coarseStep + 1;
        int cd = (maxZ - minZ) / coarseStep + 1;
        // The 228-block span above gives 228 / 32 + 1 = 8 coarse points per side; with fewer than
        // 4 on either side the corridor is skipped.
        if (cw < 4 || cd < 4) return null;
        int[] ch = new int[cw * cd];
        Arrays.fill(ch, Integer.MIN_VALUE);
        IntUnaryOperator csample = index -> {
            if (ch[index] == Integer.MIN_VALUE) {
                ch[index] = SurfaceEstimator.estimateYCoarse(world, noise,
                        minX + (index % cw) * coarseStep, minZ + (index / cw) * coarseStep,
                        minWorldY, maxWorldY);
            }
            return ch[index];
        };
        byte[] cfrozen = new byte[cw * cd];
        IntPredicate cfrozenOcean = index -> {
            if (cfrozen[index] == 0) {
                int blockX = minX + (index % cw) * coarseStep;
                int blockZ = minZ + (index / cw) * coarseStep;
                int blockY = ch[index] != Integer.MIN_VALUE ? ch[index] : seaLevel;
                String path = biomeSource.getNoiseBiome(QuartPos.fromBlock(blockX),
                                QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ), multiNoise)
                        .unwrapKey().map(k -> k.location().getPath()).orElse("");
                cfrozen[index] = (byte) (path.contains("frozen") && path.contains("ocean") ? 1 : 2);
            }
            return cfrozen[index] == 1;
        };
        double[] cpenalty = townPenalties(world, edge, minX, minZ, cw, cd, coarseStep);

        int cstart = (edge.a().x() - minX) / coarseStep + ((edge.a().z() - minZ) / coarseStep) * cw;
        int cgoal = (edge.b().x() - minX) / coarseStep + ((edge.b().z() - minZ) / coarseStep) * cw;
        // Both endpoints in one coarse cell leave nothing to guide; the attempt returns null and
        // the plain attempt runs.
        if (cstart == cgoal) return null;
        // A coarse step spans four fine steps, so the slope cap is scaled by 4. The endpoints are
        // free here; only the fine search enforces the cap at the ends.
        int[] cfrom = aStar(csample, cw, cd, cstart, cgoal, seaLevel, maxSlope * COARSE_MULT,
                cfrozenOcean, cpenalty, true, null);
        if (cfrom == null) return null;

        boolean[] corridor = new boolean[w * d];
        int prev = -1;
        for (int i = cgoal; i != -1; i = cfrom[i]) {
            if (prev != -1) paintCorridor(corridor, w, d, prev % cw, prev / cw, i % cw, i / cw);
            prev = i;
        }
        // the endpoints themselves are always open
        markAround(corridor, w, d, (edge.a().x() - minX) / STEP, (edge.a().z() - minZ) / STEP);
        markAround(corridor, w, d, (edge.b().x() - minX) / STEP, (edge.b().z() - minZ) / STEP);
        return corridor;
    }

    /** Mark the padded segment between two coarse cells (fine-grid coords). */
    private static void paintCorridor(boolean[] corridor, int w, int d,
                                      int cx0, int cz0, int cx1, int cz1) {
        // A coarse index × 4 is the fine index of the same block, since 32 = 4 × 8.
        int fx0 = cx0 * COARSE_MULT, fz0 = cz0 * COARSE_MULT, fx1 = cx1 * COARSE_MULT, fz1 = cz1 * COARSE_MULT;
        int steps = Math.max(Math.abs(fx1 - fx0), Math.abs(fz1 - fz0));
        for (int t = 0; t <= steps; t++) {
            double f = steps == 0 ? 0.0 : (double) t / steps;
            markAround(corridor, w, d, (int) Math.round(fx0 + (fx1 - fx0) * f),
                    (int) Math.round(fz0 + (fz1 - fz0) * f));
        }
    }

    /** Marks the square of fine cells within 4 of the given cell. */
    private static void markAround(boolean[] corridor, int w, int d, int fx, int fz) {
        // Opens a 9 × 9 square of fine points around each painted point.
        final int pad = CORRIDOR_HALF_WIDTH;
        for (int dz = -pad; dz <= pad; dz++) {
            for (int dx = -pad; dx <= pad; dx++) {
                int x = fx + dx, z = fz + dz;
                if (x >= 0 && z >= 0 && x < w && z < d) corridor[x + z * w] = true;
            }
        }
    }

    /** Penalty grid for {@link #aStar}: foreign towns, committed road
     * claims, landmark boxes and the pull toward the landmark chosen for
     * this edge. */
    private static double[] townPenalties(ServerLevel world, SettlementGraph.Edge edge,
                                          int minX, int minZ, int w, int d, int step) {
        double[] penalty = new double[w * d];
        try {
            int midX = minX + (w * step) / 2;
            int midZ = minZ + (d * step) / 2;
            // With w 29 at step 8: 232 / 2 + 96 = 212 blocks, and 212 / 16 + 1 = 14 chunks,
            // covering the grid plus one town clearance.
            int radiusChunks = ((Math.max(w, d) * step) / 2 + TOWN_CLEARANCE) / 16 + 1;
            // Towns within the cluster radius of either endpoint are not penalised.
            long clusterR = SettlementGraph.clusterRadius();
            // Compared as squares, so no square root is taken per town.
            long cluster = clusterR * clusterR;
            for (SettlementScanner.Settlement town : SettlementScanner.enumerate(
                    world, midX >> 4, midZ >> 4, radiusChunks)) {
                if (town.distSqTo(edge.a().townX(), edge.a().townZ()) > cluster
                        && town.distSqTo(edge.b().townX(), edge.b().townZ()) > cluster) {
                    stampTown(penalty, minX, minZ, w, d, step, town.blockX(), town.blockZ());
                }
            }
            // Committed road claims are keep-out.
            for (java.util.Map.Entry<Long, Integer> claim : RouteKeepOut.claims().entrySet()) {
                // The claim's value is the disc radius, at least 1.
                stamp(penalty, minX, minZ, w, d, step,
                        RouteKeepOut.unpackX(claim.getKey()), RouteKeepOut.unpackZ(claim.getKey()),
                        Math.max(1, claim.getValue()), KEEP_OUT_COST);
            }
            // Landmarks are keep-out unless they sit at an end of this edge.
            if (Gen2LandmarkSites.active() && Routes.cfg().route_landmark_keep_out) {
                for (Gen2LandmarkSites.Landmark lm : Gen2LandmarkSites.near(
                        ScanEnv.of(world), midX >> 4, midZ >> 4, radiusChunks)) {
                    if (!Gen2LandmarkSites.atEndOf(lm, edge))
                        stampBox(penalty, minX, minZ, w, d, step, lm, LANDMARK_MARGIN, KEEP_OUT_COST);
                }
            }
            // Pull toward the landmark chosen for this edge.
            int pull = Routes.cfg().route_landmark_pull;
            // The pull is stamped last because stampPull changes only cells still at zero.
            if (Gen2LandmarkSites.active() && pull > 0) {
                Gen2LandmarkSites.Landmark visit = Gen2LandmarkSites.chosenFor(ScanEnv.of(world), edge);
                if (visit != null) {
                    stampPull(penalty, minX, minZ, w, d, step, visit,
                            LANDMARK_MARGIN, LANDMARK_PULL_RING, Math.min(10, pull) * LANDMARK_PULL_PER_STEP);
                }
            }
            return penalty;
        } catch (Exception e) {
            // Any failure gives an all-zero grid, so planning continues without penalties instead
            // of failing.
            return new double[w * d]; // no penalty on failure
        }
    }

    /** Soft disc around a foreign town. */
    private static void stampTown(double[] penalty, int minX, int minZ, int w, int d,
                                  int step, int townX, int townZ) {
        stamp(penalty, minX, minZ, w, d, step, townX, townZ, TOWN_CLEARANCE, TOWN_COST);
    }

    /** Soft box around a landmark: quadratic falloff from {@code peak} to
     * zero at {@code margin} from the box. */
    private static void stampBox(double[] penalty, int minX, int minZ, int w, int d, int step,
                                 Gen2LandmarkSites.Landmark lm, int margin, double peak) {
        int gxMin = Math.max(0, (lm.minX() - margin - minX) / step);
        int gxMax = Math.min(w - 1, (lm.maxX() + margin - minX) / step);
        int gzMin = Math.max(0, (lm.minZ() - margin - minZ) / step);
        int gzMax = Math.min(d - 1, (lm.maxZ() + margin - minZ) / step);
        for (int gz = gzMin; gz <= gzMax; gz++) {
            for (int gx = gxMin; gx <= gxMax; gx++) {
                double dist = Math.sqrt(lm.distSqTo(minX + gx * step, minZ + gz * step));
                if (dist >= margin) continue;
                double t = 1.0 - dist / margin;
                double bump = peak * t * t;
                int i = gx + gz * w;
                if (bump > penalty[i]) penalty[i] = bump;
            }
        }
    }

    /** Discount on the ring from {@code from} to {@code from + width} around
     * a landmark, peaking mid-ring; only cells without a penalty get it. */
    private static void stampPull(double[] penalty, int minX, int minZ, int w, int d, int step,
                                  Gen2LandmarkSites.Landmark lm, int from, int width, double discount) {
        int reach = from + width;
        int gxMin = Math.max(0, (lm.minX() - reach - minX) / step);
        int gxMax = Math.min(w - 1, (lm.maxX() + reach - minX) / step);
        int gzMin = Math.max(0, (lm.minZ() - reach - minZ) / step);
        int gzMax = Math.min(d - 1, (lm.maxZ() + reach - minZ) / step);
        double middle = from + width / 2.0;
        for (int gz = gzMin; gz <= gzMax; gz++) {
            for (int gx = gxMin; gx <= gxMax; gx++) {
                int i = gx + gz * w;
                // A cell that already has a penalty keeps it, so the pull never softens a
                // keep-out.
                if (penalty[i] != 0.0) continue;
                double dist = Math.sqrt(lm.distSqTo(minX + gx * step, minZ + gz * step));
                if (dist < from || dist >= reach) continue;
                // With from 8 and width 16 the reach is 24 and the middle 16: full discount at 16,
                // half at 12, which is −0.2 when pull is 5.
                penalty[i] = -discount * (1.0 - Math.abs(dist - middle) / (width / 2.0));
            }
        }
    }

    /** Soft disc: quadratic falloff from {@code peak} at the center to zero
     * at {@code clearance}. */
    private static void stamp(double[] penalty, int minX, int minZ, int w, int d, int step,
                              int townX, int townZ, int clearance, double peak) {
        // The range is clamped to the grid; cells in the square but outside the disc are skipped
        // below.
        int gxMin = Math.max(0, (townX - clearance - minX) / step);
        int gxMax = Math.min(w - 1, (townX + clearance - minX) / step);
        int gzMin = Math.max(0, (townZ - clearance - minZ) / step);
        int gzMax = Math.min(d - 1, (townZ + clearance - minZ) / step);
        for (int gz = gzMin; gz <= gzMax; gz++) {
            for (int gx = gxMin; gx <= gxMax; gx++) {
                double dx = minX + gx * step - townX;
                double dz = minZ + gz * step - townZ;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist >= clearance) continue;
                double t = 1.0 - dist / clearance;
                // Halfway to a town's clearance, 48 blocks, t is 0.5, so the cost is 26 × 0.25 =
                // 6.5.
                double bump = peak * t * t;
                int i = gx + gz * w;
                // Overlapping stamps keep the highest value; they do not add up.
                if (bump > penalty[i]) penalty[i] = bump;
            }
        }
    }

    /**
     * 8-neighbour A* from {@code start} to {@code goal}; returns the
     * predecessor array, or null when the goal is unreachable or the
     * expansion budget runs out. {@code allowed}, when non-null, limits
     * the cells searched. With {@code freeEndpoints} the slope cap does
     * not apply to steps leaving the start or entering the goal.
     */
    private static int[] aStar(IntUnaryOperator sample, int w, int d, int start, int goal, int seaLevel,
                               int maxSlope, IntPredicate frozenOcean, double[] townPenalty,
                               boolean freeEndpoints, boolean[] allowed) {
        double[] g = new double[w * d];
        Arrays.fill(g, Double.POSITIVE_INFINITY);
        int[] from = new int[w * d];
        Arrays.fill(from, -1);
        boolean[] closed = new boolean[w * d];
        // Queue entries are {f as raw double bits, cell}; the comparator decodes the bits, so
        // entries are ordered by the double value.
        PriorityQueue<long[]> open = new PriorityQueue<>((p, q) -> {
            int c = Double.compare(Double.longBitsToDouble(p[0]), Double.longBitsToDouble(q[0]));
            // Ties on f break on the cell index, so expansion order, and with it the chosen path,
            // is deterministic.
            return c != 0 ? c : Long.compare(p[1], q[1]);
        });

        // The start is closed on the first poll, and no step can lower its g below 0, so
        // from[start] stays -1 and ends the path walk in attempt.
        g[start] = 0.0;
        open.add(new long[]{Double.doubleToLongBits(heuristic(w, start, goal)), start});
        int expansions = 0;

        while (!open.isEmpty()) {
            int ci = (int) open.poll()[1];
            // A cell is queued again each time its g improves, not updated in place; older entries
            // for a closed cell are skipped here.
            if (closed[ci]) continue;
            closed[ci] = true;
            if (ci == goal) return from;
            // The budget counts cells expanded, not entries queued.
            if (++expansions > MAX_EXPANSIONS) return null;

            int cx = ci % w, cz = ci / w;
            int ch = sample.applyAsInt(ci);
            int inDir = -2; // -2 = no incoming bearing yet (the start cell)
            if (from[ci] != -1) {
                int pi = from[ci];
                // The bearing into the current cell comes from its predecessor.
                inDir = dirIndex(Integer.signum(cx - pi % w), Integer.signum(cz - pi / w));
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int nx = cx + dx, nz = cz + dz;
                    if (nx < 0 || nz < 0 || nx >= w || nz >= d) continue;
                    int ni = nx + nz * w;
                    if (closed[ni]) continue;
                    if (allowed != null && !allowed[ni]) continue;
                    int nh = sample.applyAsInt(ni);
                    // At the normal cap of 6 a step pays 6 × 6 × 1.5 = 54 on top of its length.
                    int slope = Math.abs(nh - ch);
                    // With freeEndpoints the cap is lifted only for the step out of the start and
                    // the step into the goal; both still pay the squared slope cost.
                    if (slope > maxSlope && !(freeEndpoints && (ci == start || ni == goal))) continue;
                    double step = (dx != 0 && dz != 0) ? 1.4142135 : 1.0;
                    // Water is judged by the neighbour's estimated height: below seaLevel − 1 pays
                    // WATER_COST, plus FROZEN_WATER_COST over frozen ocean.
                    double water = nh < seaLevel - 1 ? WATER_COST : 0.0;
                    if (water > 0.0 && frozenOcean.test(ni)) water += FROZEN_WATER_COST;
                    double turn = 0.0;
                    if (inDir >= 0) {
                        int diff = Math.abs(dirIndex(dx, dz) - inDir);
                        // Counts 45-degree steps the short way round: east to south is 2 steps,
                        // 1.6; a full reversal is 4 steps, 3.2.
                        turn = Math.min(diff, 8 - diff) * TURN_COST;
                    }
                    // Every step adds at least 0.2: the step cost is at least 1.0, slope, water
                    // and turn costs are never negative, and the pull discount is at most 0.8.
                    double tentative = g[ci] + step + slope * slope * SLOPE_COST + water + turn
                            + townPenalty[ni];
                    if (tentative < g[ni]) {
                        g[ni] = tentative;
                        from[ni] = ci;
                        open.add(new long[]{Double.doubleToLongBits(tentative + heuristic(w, ni, goal)), ni});
                    }
                }
            }
        }
        return null;
    }

    /** 0=E 1=SE 2=S 3=SW 4=W 5=NW 6=N 7=NE (for the turn penalty). */
    private static int dirIndex(int dx, int dz) {
        if (dx == 1 && dz == 0) return 0;
        if (dx == 1 && dz == 1) return 1;
        if (dx == 0 && dz == 1) return 2;
        if (dx == -1 && dz == 1) return 3;
        if (dx == -1 && dz == 0) return 4;
        if (dx == -1 && dz == -1) return 5;
        if (dx == 0 && dz == -1) return 6;
        // Any other input, (1, −1) included, maps to 7; as in the mapping above, +z is south.
        return 7;
    }

    /** Octile distance: diagonal steps cost about sqrt 2. */
    private static double heuristic(int w, int i, int goal) {
        int dx = Math.abs(i % w - goal % w), dz = Math.abs(i / w - goal / w);
        // dx + dz − (2 − √2)·min(dx, dz); for dx 5 and dz 3 that is 8 − 1.757 = 6.243, three
        // diagonals plus two straight steps.
        return dx + dz - 0.5857865 * Math.min(dx, dz);
    }

    private static long pack(int x, int z) {
        // z is masked to 32 bits so a negative z does not fill the x half with ones; unpackX's
        // arithmetic shift and unpackZ's int cast restore both signs.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static int unpackX(long packed) {
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed) {
        return (int) packed;
    }
}
