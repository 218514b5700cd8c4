package com.callaria.gen2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Answers whether a block column lies on a planned road corridor, using a
 * per-chunk 16x16 bit mask built from the corridor segments. Only already
 * computed supercells are consulted; a cold chunk answers {@code false}.
 */
public final class RoadPositionQuery {
    /** Extra blocks beyond a segment's half-width that still count as road. */
    private static final int EDGE_MARGIN = 1;

    /** Bounds the mask cache. */
    private static final int MAX_CHUNKS = 4096;

    /** Per-chunk road bit masks, keyed by packed chunk position. */
    private static final Map<Long, long[]> MASKS = new ConcurrentHashMap<>();

    private RoadPositionQuery() {
    }

    /**
     * Is {@code pos}'s column on a road.
     *
     * <p>Every thrown exception is treated as "no road".
     */
    public static boolean isOnRoad(final WorldGenLevel world, final BlockPos pos) {
        if (!Gen2Progress.gen2Armed()) return false;
        try {
            return isOnRoadInner(world, pos);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isOnRoadInner(final WorldGenLevel world, final BlockPos pos) {
        final ServerLevel server = world.getLevel();

        final int chunkX = pos.getX() >> 4;
        final int chunkZ = pos.getZ() >> 4;
        // The low word is masked so a negative chunkZ cannot sign-extend over chunkX.
        final long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        long[] mask = MASKS.get(key);
        if (mask == null) {
            // Read only what is already computed: a supercell not yet built answers "not a road".
            final List<SettlementGraph.Edge> edges = RoadNetwork.cachedEdgesTouching(server, chunkX, chunkZ);
            if (edges == null) return false;
            // A plan still warming leaves its road out of the mask, so such a mask answers this
            // call but is not kept.
            final boolean planned = edges.stream().allMatch(e -> RoutePlanner.cachedPlan(server, e) != null);
            mask = buildMask(server, chunkX, chunkZ);
            // Once the cache is full, masks are rebuilt on every call rather than stored; size()
            // may overshoot a little under concurrency.
            if (planned && MASKS.size() < MAX_CHUNKS) {   // stop filling instead of growing without bound
                final long[] raced = MASKS.putIfAbsent(key, mask);
                if (raced != null) mask = raced;   // one mask per chunk, whoever built first wins
            }
        }

        // Bit index = localX*16 + localZ, 0..255, split across four longs; this matches
        // buildMask's dx<<4|dz.
        final int bit = ((pos.getX() & 15) << 4) | (pos.getZ() & 15);
        return (mask[bit >> 6] & (1L << (bit & 63))) != 0;
    }

    private static long[] buildMask(final ServerLevel world, final int chunkX, final int chunkZ) {
        final long[] mask = new long[4];
        // forChunk may return an empty list while plans are still warming; the caller then does not
        // cache the mask.
        final List<RouteDensity.Segment> segments = RouteDensity.forChunk(world, chunkX, chunkZ);
        if (segments.isEmpty()) return mask;

        final int minX = chunkX << 4, minZ = chunkZ << 4;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                final int x = minX + dx, z = minZ + dz;
                for (final RouteDensity.Segment seg : segments) {
                    final double reach = seg.halfWidth() + EDGE_MARGIN;
                    if (RouteDensity.lateralDistanceSq(x, z, seg) <= reach * reach) {
                        final int bit = (dx << 4) | dz;
                        mask[bit >> 6] |= 1L << (bit & 63);
                        break;   // one road is enough
                    }
                }
            }
        }
        return mask;
    }

    /** Drop the masks (test fixtures / teardown - never call from a worldgen thread). */
    public static void clearCache() {
        MASKS.clear();
    }
}
