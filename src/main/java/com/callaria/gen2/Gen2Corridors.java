package com.callaria.gen2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Duplicate-corridor accounting.
 *
 * Two plans "share" a square when their roads come within {@link #SEPARATION}
 * of each other, not only on exact cell equality.
 *
 * The scan samples every {@link #SAMPLE_STRIDE}-th road cell and buckets by
 * {@link #SEPARATION}. Numbers only — nothing here changes which plans exist.
 */
public final class Gen2Corridors {

    /** Road cells within this distance count as one shared square (blocks). */
    public static final int SEPARATION = 48;
    /**
     * Only every fourth cell is sampled, and shared totals are multiplied by 4 again, so all
     * overlap figures are estimates in units of 4 blocks.
     */
    private static final int SAMPLE_STRIDE = 4;

    /** One overlapping pair: plans {@code a} and {@code b} share about this many road blocks. */
    public record Overlap(SettlementGraph.Edge a, SettlementGraph.Edge b, int blocks) {}

    /**
     * sharedBlocks adds up every overlapping pair, so a corridor shared by three plans is counted
     * once per pair. That means duplicatedPercent can go above 100.
     */
    public record Report(int edges, int planned, long roadBlocks, long sharedBlocks,
                         int pairs, List<Overlap> worst) {
        /** Percentage of road blocks that duplicate another plan's corridor. */
        public int duplicatedPercent() {
            return roadBlocks == 0 ? 0 : (int) Math.round(sharedBlocks * 100.0 / roadBlocks);
        }
    }

    private Gen2Corridors() {}

    /**
     * Audit a set of plans (null, failed and empty plans are skipped and
     * counted out of {@code planned}). {@code worstCount} bounds the examples
     * kept for the report; shared totals are scaled up from sampled cells.
     */
    public static Report audit(List<SettlementGraph.Edge> edges,
                               List<RoutePlanner.Plan> plans,
                               int worstCount) {
        // {plan, x, z} samples bucketed at SEPARATION: any pair within
        // SEPARATION lies in the same or an 8-adjacent bucket.
        Map<Long, List<int[]>> grid = new HashMap<>();
        long roadBlocks = 0;
        int planned = 0;
        for (int i = 0; i < plans.size(); i++) {
            RoutePlanner.Plan plan = plans.get(i);
            // The index i is still used in the samples when a plan is skipped, so plan indexes
            // stay aligned with edges, and plans must be at least as long as edges.
            if (plan == null || plan.failed() || plan.cells().length == 0) continue;
            planned++;
            roadBlocks += plan.cells().length;
            for (int c = 0; c < plan.cells().length; c += SAMPLE_STRIDE) {
                int x = RoutePlanner.unpackX(plan.cells()[c]);
                int z = RoutePlanner.unpackZ(plan.cells()[c]);
                // Each sample is stored as {plan index, x, z}.
                grid.computeIfAbsent(bucket(x, z), k -> new ArrayList<>())
                        .add(new int[]{i, x, z});
            }
        }

        // For each pair: count samples of each plan that have a sample of the
        // other within SEPARATION, and take the smaller of the two directions.
        Map<Long, int[]> pairHits = new HashMap<>(); // key -> {hits from lower index, hits from higher index}
        long sepSq = (long) SEPARATION * SEPARATION;
        for (List<int[]> cellPoints : grid.values()) {
            for (int[] p : cellPoints) {
                // Each sample counts at most once against any other plan.
                java.util.Set<Integer> already = new java.util.HashSet<>();
                // Buckets are SEPARATION wide, so any point within SEPARATION of p is either in
                // p's own bucket or in one of the 8 buckets around it.
                for (int bz = -1; bz <= 1; bz++) {
                    for (int bx = -1; bx <= 1; bx++) {
                        List<int[]> neighbours = grid.get(bucket(p[1] + bx * SEPARATION,
                                p[2] + bz * SEPARATION));
                        if (neighbours == null) continue;
                        for (int[] q : neighbours) {
                            // A sample never matches its own plan. The already set limits each
                            // sample to one hit per other plan.
                            if (q[0] == p[0] || !already.add(q[0])) continue;
                            long dx = q[1] - p[1], dz = q[2] - p[2];
                            if (dx * dx + dz * dz > sepSq) {
                                // The other plan is released again so that a later, closer sample
                                // of that plan can still count.
                                already.remove(q[0]);
                                continue;
                            }
                            int[] hits = pairHits.computeIfAbsent(
                                    pairKey(p[0], q[0]), k -> new int[2]);
                            // Slot 0 counts hits from the lower-indexed plan and slot 1 from the
                            // higher one. Both directions are collected because the pair key is
                            // symmetric.
                            hits[p[0] < q[0] ? 0 : 1]++;
                        }
                    }
                }
            }
        }

        List<Overlap> overlaps = new ArrayList<>();
        long shared = 0;
        for (Map.Entry<Long, int[]> e : pairHits.entrySet()) {
            int lo = (int) (e.getKey() >>> 32);
            int hi = (int) e.getKey().longValue();
            // Taking the smaller direction keeps a short plan that lies along a long one from
            // being charged with the long plan's whole length. For example, 10 and 25 hits give 10
            // * 4 = 40 blocks.
            int blocks = Math.min(e.getValue()[0], e.getValue()[1]) * SAMPLE_STRIDE;
            // A pair where only one side ever had a hit gives 0 and is dropped.
            if (blocks <= 0) continue;
            shared += blocks;
            overlaps.add(new Overlap(edges.get(lo), edges.get(hi), blocks));
        }
        overlaps.sort(java.util.Comparator.comparingInt(Overlap::blocks).reversed());
        return new Report(edges.size(), planned, roadBlocks, shared, overlaps.size(),
                overlaps.subList(0, Math.min(worstCount, overlaps.size())));
    }

    private static long bucket(int x, int z) {
        // Coordinates are bucketed with floorDiv so negative coordinates land in the right bucket.
        // The z value is masked to 32 bits so that its sign bits cannot overwrite the x half.
        return ((long) Math.floorDiv(x, SEPARATION)) << 32 | (Math.floorDiv(z, SEPARATION) & 0xFFFFFFFFL);
    }

    private static long pairKey(int i, int j) {
        // The lower index always goes in the upper 32 bits, so (i, j) and (j, i) produce the same
        // key.
        return ((long) Math.min(i, j)) << 32 | (Math.max(i, j) & 0xFFFFFFFFL);
    }
}
