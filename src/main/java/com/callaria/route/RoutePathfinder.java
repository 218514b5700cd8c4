package com.callaria.route;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * A* walker over a terrain snapshot captured from the world. Only
 * {@link #capture} and {@link #groundY} touch the world; the walker itself
 * works on plain arrays.
 */
public final class RoutePathfinder {

    private RoutePathfinder() {}

    /** Cost shaping. */
    private static final double SLOPE_COST    = 11.0; // per (slope)^2 — pull toward flat ground
    public static final int     MAX_SLOPE     = 2;    // hard wall: never step across a >2-block height difference
    private static final double TURN_COST     = 0.6;  // per 45° of turn — discourages jagged lines
    private static final double WATER_COST    = 8.0;  // extra cost stepping onto water
    private static final double DIAGONAL      = 1.4142135;

    /** Expansion budget; exceeding it makes the search give up and return null. */
    private static final int MAX_EXPANSIONS = 200_000;

    /**
     * Water-distance costs, precomputed once by a BFS at {@link #capture} time:
     * each land cell within this many cells of water pays
     * {@code (RADIUS - distance) * COAST_COST}.
     */
    private static final int    COAST_RADIUS = 6;
    private static final double COAST_COST   = 1.6;

    public static final class Snapshot {
        final int minX, minZ, width, depth;
        final int[] height;        // walkable surface Y per column
        final boolean[] blocked;   // not walkable (lava / custom CellBlocker)
        final boolean[] water;     // walkable but costly (non-lava fluid)
        final double[] coastCost;  // precomputed water-distance bias per cell

        Snapshot(int minX, int minZ, int width, int depth) {
            this.minX = minX; this.minZ = minZ; this.width = width; this.depth = depth;
            this.height = new int[width * depth];
            this.blocked = new boolean[width * depth];
            this.water = new boolean[width * depth];
            this.coastCost = new double[width * depth];
        }

        /**
         * Cells are stored row-major by z, so a column's index is its offset from the snapshot
         * origin; callers must check inBounds first, since an out-of-range x can wrap into the
         * neighbouring row.
         */
        int idx(int x, int z) { return (x - minX) + (z - minZ) * width; }
        boolean inBounds(int x, int z) {
            return x >= minX && z >= minZ && x < minX + width && z < minZ + depth;
        }
    }

    /** Per-column extra block check. */
    @FunctionalInterface
    public interface CellBlocker {
        boolean isBlocked(ServerLevel world, BlockPos topBlock);
    }

    /** Snapshot the region [minX..maxX] x [minZ..maxZ]. */
    public static Snapshot capture(ServerLevel world, int minX, int minZ, int maxX, int maxZ, CellBlocker blocker) {
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        Snapshot s = new Snapshot(minX, minZ, width, depth);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                int top = groundY(world, x, z);      // surface block
                int i = s.idx(x, z);
                s.height[i] = top;

                m.set(x, top, z);
                FluidState fluid = world.getBlockState(m).getFluidState();
                if (!fluid.isEmpty()) {
                    if (fluid.is(FluidTags.LAVA)) {
                        s.blocked[i] = true;          // hazard the walker routes around, never across
                    } else {
                        // Other fluids are costly but walkable.
                        s.water[i] = true;
                    }
                }
                // The blocker runs only on cells the fluid check left open, so lava columns never
                // reach it; the position passed is the surface block found by groundY.
                if (blocker != null && !s.blocked[i] && blocker.isBlocked(world, m.set(x, top, z))) {
                    s.blocked[i] = true;
                }
            }
        }
        // Coast costs depend on the finished water flags, so this must run after every column has
        // been scanned.
        markCoast(s);
        return s;
    }

    /**
     * Multi-source BFS over the column grid from every water cell: for each
     * land cell, the 8-connected distance to the nearest water, baked into
     * {@link Snapshot#coastCost} as {@code (RADIUS - d) * COAST_COST}.
     */
    private static void markCoast(Snapshot s) {
        int n = s.width * s.depth;
        int[] dist = new int[n];
        Arrays.fill(dist, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            if (s.water[i]) {
                dist[i] = 0;
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int ci = queue.poll();
            int d = dist[ci];
            // A cell at distance RADIUS would give its neighbours RADIUS+1 and a negative cost, so
            // expansion stops here; with RADIUS 6 a cell one step from water pays (6-1)*1.6 = 8.0.
            if (d >= COAST_RADIUS) continue; // nothing it reaches can receive a cost > 0
            int cx = ci % s.width;
            int cz = ci / s.width;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int nx = cx + dx, nz = cz + dz;
                    if (nx < 0 || nz < 0 || nx >= s.width || nz >= s.depth) continue;
                    int ni = nx + nz * s.width;
                    // Cells first reached from a nearer water cell are never relabelled, because
                    // BFS hands out distances in non-decreasing order.
                    if (dist[ni] > d + 1) {
                        dist[ni] = d + 1;
                        // Water cells keep a coast cost of zero; their own cost comes from
                        // WATER_COST in the walker.
                        if (!s.water[ni]) {
                            s.coastCost[ni] = (COAST_RADIUS - dist[ni]) * COAST_COST;
                        }
                        queue.add(ni);
                    }
                }
            }
        }
    }

    /**
     * The surface block worth standing on for a route: scans down from the
     * heightmap past logs, leaves, replaceable plants and air to the first
     * fluid or solid block. The scan steps down at most 24 times.
     */
    public static int groundY(ServerLevel world, int x, int z) {
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The guard caps the scan at 24 downward steps, so a tall canopy or deep air column
        // returns wherever the scan stopped rather than the true ground.
        for (int guard = 0; y > world.getMinBuildHeight() && guard++ < 24;) {
            BlockState state = world.getBlockState(m.set(x, y, z));
            // Any fluid ends the scan, so water and lava surfaces count as the column height for
            // the snapshot.
            if (!state.getFluidState().isEmpty()) {
                break;
            }
            if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                    || (state.canBeReplaced() && !state.isAir())) {
                y--; // scan through plants and canopy
                continue;
            }
            if (!state.isAir()) {
                break; // genuine solid surface
            }
            y--; // air column: keep scanning down for the ground
        }
        return y;
    }

    /** Index 0-7 of an 8-neighbour step, in rotational order. */
    private static int dirIndex(int dx, int dz) {
        if (dx == 1 && dz == 0) return 0;
        if (dx == 1 && dz == 1) return 1;
        if (dx == 0 && dz == 1) return 2;
        if (dx == -1 && dz == 1) return 3;
        if (dx == -1 && dz == 0) return 4;
        if (dx == -1 && dz == -1) return 5;
        if (dx == 0 && dz == -1) return 6;
        // Any other offset, including (1,-1), maps to 7; callers only pass unit steps, which keeps
        // indices 0-7 in rotational order for the turn cost.
        return 7;
    }

    /**
     * A* over the snapshot, costing step length, slope, turns, water and coast
     * proximity. Returns null when an endpoint is out of bounds or blocked, no
     * path exists, or the expansion budget is exhausted.
     */
    public static List<BlockPos> findPath(Snapshot s, int sx, int sz, int gx, int gz) {
        if (!s.inBounds(sx, sz) || !s.inBounds(gx, gz)) return null;
        int start = s.idx(sx, sz), goal = s.idx(gx, gz);
        if (s.blocked[start] || s.blocked[goal]) return null;

        int n = s.width * s.depth;
        double[] g = new double[n];
        Arrays.fill(g, Double.POSITIVE_INFINITY);
        int[] from = new int[n];
        Arrays.fill(from, -1);
        boolean[] closed = new boolean[n];
        g[start] = 0;

        // The f-score is stored as raw double bits in slot 0 so one long[] can carry both the
        // priority and the cell index; the comparator decodes it back to a double.
        PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Double.compare(Double.longBitsToDouble(a[0]), Double.longBitsToDouble(b[0])));
        open.add(new long[]{Double.doubleToLongBits(heuristic(s, start, goal)), start});

        int expansions = 0;
        while (!open.isEmpty()) {
            int ci = (int) open.poll()[1];
            // A cell can sit in the queue several times with stale scores; only its first,
            // cheapest pop is expanded.
            if (closed[ci]) continue;
            closed[ci] = true;
            if (ci == goal) return reconstruct(s, from, goal);
            // The budget counts expansions, not queue pushes, so memory can still grow with
            // duplicate entries before this trips.
            if (++expansions > MAX_EXPANSIONS) return null;
            int cx = s.minX + (ci % s.width), cz = s.minZ + (ci / s.width);
            int ch = s.height[ci];
            // Direction the path arrived along, for the turn cost.
            int inDir = -2; // no parent → free first move
            if (from[ci] != -1) {
                int pi = from[ci];
                inDir = dirIndex(Integer.signum(cx - (s.minX + (pi % s.width))),
                                 Integer.signum(cz - (s.minZ + (pi / s.width))));
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int nx = cx + dx, nz = cz + dz;
                    if (!s.inBounds(nx, nz)) continue;
                    int ni = s.idx(nx, nz);
                    if (closed[ni] || s.blocked[ni]) continue;
                    int slope = Math.abs(s.height[ni] - ch);
                    if (slope > MAX_SLOPE) continue; // never step across a cliff
                    boolean diag = (dx != 0 && dz != 0);
                    double move = diag ? DIAGONAL : 1.0;
                    double turn = 0;
                    if (inDir >= 0) {
                        int dd = Math.abs(dirIndex(dx, dz) - inDir);
                        // The turn is the shorter way round the 8 directions: a reversal (dd = 4)
                        // costs 4 * 0.6 = 2.4, a 45° bend 0.6.
                        turn = Math.min(dd, 8 - dd) * TURN_COST;
                    }
                    // Slope cost grows with its square: a 1-block step adds 11, a 2-block step 44,
                    // while a flat diagonal adds only 1.414.
                    double tentative = g[ci] + move + slope * slope * SLOPE_COST + turn
                            + (s.water[ni] ? WATER_COST : 0) + s.coastCost[ni];
                    if (tentative < g[ni]) {
                        g[ni] = tentative;
                        from[ni] = ci;
                        // The octile heuristic ignores slope, turn, water and coast costs, which
                        // only add, so it never overestimates the remaining cost.
                        double f = tentative + heuristic(s, ni, goal);
                        open.add(new long[]{Double.doubleToLongBits(f), ni});
                    }
                }
            }
        }
        return null;
    }

    /** Nearest column (expanding ring) that is in-bounds and not blocked; returns {@code [x, z]} or null. */
    public static int[] nearestPassable(Snapshot s, int tx, int tz) {
        // The target is first clamped into the snapshot, so the ring search always starts from an
        // in-bounds column.
        int cx = Math.max(s.minX, Math.min(s.minX + s.width - 1, tx));
        int cz = Math.max(s.minZ, Math.min(s.minZ + s.depth - 1, tz));
        if (!s.blocked[s.idx(cx, cz)]) return new int[]{cx, cz};
        // Rings up to the larger side cover every cell from any clamped start, so null means every
        // column is blocked.
        int maxR = Math.max(s.width, s.depth);
        for (int r = 1; r <= maxR; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring only
                    int x = cx + dx, z = cz + dz;
                    if (!s.inBounds(x, z)) continue;
                    if (!s.blocked[s.idx(x, z)]) return new int[]{x, z};
                }
            }
        }
        return null;
    }

    /** Octile distance. */
    private static double heuristic(Snapshot s, int i, int goal) {
        // Works on local indices, not world coordinates; the snapshot origin cancels out of the
        // difference.
        int ix = i % s.width, iz = i / s.width;
        int gx = goal % s.width, gz = goal / s.width;
        int dx = Math.abs(ix - gx), dz = Math.abs(iz - gz);
        return (dx + dz) + (DIAGONAL - 2) * Math.min(dx, dz);
    }

    private static List<BlockPos> reconstruct(Snapshot s, int[] from, int goal) {
        List<BlockPos> path = new ArrayList<>();
        for (int i = goal; i != -1; i = from[i]) {
            int x = s.minX + (i % s.width), z = s.minZ + (i / s.width);
            // y is the column's walkable surface height from the snapshot.
            path.add(new BlockPos(x, s.height[i], z));
        }
        // The chain runs goal back to start, so it is reversed to start-first order; start has no
        // parent and ends the loop.
        Collections.reverse(path);
        return path;
    }
}
