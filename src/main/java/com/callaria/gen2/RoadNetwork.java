package com.callaria.gen2;

import com.callaria.Routes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Enumerates the inter-settlement graph. The graph is built per supercell of
 * 32x32 chunks: every settlement within the enumeration radius is found, its
 * mutual k-nearest edges built, and a corridor kept if its padded bounding box
 * touches the supercell.
 *
 * <p>Entry points: {@link #edgesTouching(ServerLevel, int, int)} (supercell-cached)
 * and {@link #destination(ServerLevel, SettlementGraph.Node, SettlementGraph.Node)}
 * (resolves a fork to the settlement it leads to).
 */
public final class RoadNetwork {
    /** Supercells are 32x32 chunks (512x512 blocks): the unit of enumeration and caching. */
    private static final int SUPERCELL_CHUNKS = 32;

    /** Longest allowed route, from the Routes config. */
    public static int edgeMax() {
        return Routes.cfg().route_max_length;
    }

    /** How far the settlement enumerator reaches around a supercell, in chunks. */
    static int enumRadiusChunks() {
        // Worked example: with route_max_length 512, (2048 + 208) / 16 = 141 chunks, plus 32 for
        // the supercell, gives 173 chunks.
        return (4 * edgeMax() + RoutePlanner.MAX_CORRIDOR_MARGIN) / 16 + SUPERCELL_CHUNKS;
    }

    private RoadNetwork() {
    }

    /** Per-world supercell cache, keyed "seed:scX,scZ". Concurrent callers share one build. */
    private static final Map<String, CompletableFuture<List<SettlementGraph.Edge>>> CACHE = new ConcurrentHashMap<>();

    /** Drop the cache (test fixtures / teardown; never call from a worldgen thread). */
    public static void clearCache() {
        CACHE.clear();
        DEST_CACHE.clear();
    }

    /** Routes whose corridor approaches this chunk; builds the supercell if needed. */
    public static List<SettlementGraph.Edge> edgesTouching(final ServerLevel world, final int chunkX, final int chunkZ) {
        final int scX = Math.floorDiv(chunkX, SUPERCELL_CHUNKS);
        final int scZ = Math.floorDiv(chunkZ, SUPERCELL_CHUNKS);
        // The seed is part of the key, so worlds with different seeds never share a supercell.
        final String key = world.getSeed() + ":" + scX + "," + scZ;

        CompletableFuture<List<SettlementGraph.Edge>> future = CACHE.get(key);
        if (future == null) {
            final CompletableFuture<List<SettlementGraph.Edge>> mine = new CompletableFuture<>();
            // putIfAbsent decides the single builder; a loser gets the winner's future and waits
            // on it below.
            future = CACHE.putIfAbsent(key, mine);
            if (future == null) {
                future = mine;
                try {
                    // The build runs on the calling thread, so the first caller for a supercell
                    // pays the full cost.
                    mine.complete(buildSupercell(world, scX, scZ));
                } catch (Throwable t) {
                    // a failed build is dropped so the next caller retries it
                    CACHE.remove(key, mine);
                    mine.completeExceptionally(t);
                }
            }
        }
        // join rethrows a failed build as a CompletionException for every caller already waiting
        // on that future.
        final List<SettlementGraph.Edge> cellEdges = future.join();
        // The shared empty list is returned as is, so callers must not modify it.
        if (cellEdges.isEmpty()) return cellEdges;

        // Post-filter to edges whose padded bbox touches this chunk.
        final int minBlockX = chunkX << 4, minBlockZ = chunkZ << 4;
        final List<SettlementGraph.Edge> out = new ArrayList<>(4);
        for (final SettlementGraph.Edge e : cellEdges) {
            if (corridorIntersects(e, minBlockX, minBlockZ, minBlockX + 15, minBlockZ + 15)) out.add(e);
        }
        return out;
    }

    /**
     * Starts building the supercell containing this chunk on a planning worker,
     * unless it is already cached or in progress.
     */
    public static void warmSupercell(final ServerLevel world, final int chunkX, final int chunkZ) {
        final int scX = Math.floorDiv(chunkX, SUPERCELL_CHUNKS);
        final int scZ = Math.floorDiv(chunkZ, SUPERCELL_CHUNKS);
        // This check and the async build are not atomic; a second request may still be queued, but
        // edgesTouching's putIfAbsent makes it reuse the first build.
        if (CACHE.containsKey(world.getSeed() + ":" + scX + "," + scZ)) return;
        RouteWorkers.runAsync(RouteWorkers.Role.PLANNING, () -> edgesTouching(world, chunkX, chunkZ));
    }

    /**
     * The supercell's corridors touching this chunk, but only if the supercell
     * is already built.
     * <p>Returns null when it is not built, still building, or its build failed;
     * this never builds inline.
     */
    public static List<SettlementGraph.Edge> cachedEdgesTouching(final ServerLevel world, final int chunkX, final int chunkZ) {
        final int scX = Math.floorDiv(chunkX, SUPERCELL_CHUNKS);
        final int scZ = Math.floorDiv(chunkZ, SUPERCELL_CHUNKS);
        final CompletableFuture<List<SettlementGraph.Edge>> future
                = CACHE.get(world.getSeed() + ":" + scX + "," + scZ);
        // isDone is true for exceptional completion too, so the failed case has to be excluded
        // explicitly.
        if (future == null || !future.isDone() || future.isCompletedExceptionally()) return null;
        final List<SettlementGraph.Edge> cellEdges = future.getNow(null);
        // A finished supercell with no corridors yields an empty list, not null, so callers can
        // tell "built, none" from "not built".
        if (cellEdges == null || cellEdges.isEmpty()) return List.of();
        final int minBlockX = chunkX << 4, minBlockZ = chunkZ << 4;
        final List<SettlementGraph.Edge> out = new ArrayList<>(4);
        for (final SettlementGraph.Edge e : cellEdges) {
            if (corridorIntersects(e, minBlockX, minBlockZ, minBlockX + 15, minBlockZ + 15)) out.add(e);
        }
        return out;
    }

    /** Maximum number of forks visited when walking past forks. */
    private static final int FORK_WALK_LIMIT = 16;

    /** Resolved destinations, keyed "seed:fromX,fromZ>nextX,nextZ". */
    private static final Map<String, SettlementGraph.Node> DEST_CACHE = new ConcurrentHashMap<>();

    /**
     * Where this corridor actually ends, past any fork - or {@code next} itself
     * when it is not a fork. May return null when no destination is found.
     */
    public static SettlementGraph.Node destination(final ServerLevel world, final SettlementGraph.Node from, final SettlementGraph.Node next) {
        // Non-fork nodes short-circuit without touching the cache.
        if (!next.isFork()) return next;
        final String key = world.getSeed() + ":" + from.x() + "," + from.z() + ">" + next.x() + "," + next.z();
        final SettlementGraph.Node cached = DEST_CACHE.get(key);
        if (cached != null) return cached;
        final SettlementGraph.Node destination = walkPastForks(world, from, next);
        // A null result is not cached, so a walk that ran before its supercells were built is
        // retried later.
        if (destination != null) DEST_CACHE.putIfAbsent(key, destination);
        return destination;
    }

    /**
     * Breadth-first walk through connected forks starting at {@code next}. Returns
     * the fork's own town if reached, otherwise the settlement farthest from
     * {@code from}, falling back to the fork's town.
     */
    private static SettlementGraph.Node walkPastForks(final ServerLevel world, final SettlementGraph.Node from, final SettlementGraph.Node next) {
        // root carries only the town coordinates, so it compares equal to the settlement node at
        // the fork's town.
        final SettlementGraph.Node root = new SettlementGraph.Node(next.townX(), next.townZ());
        final Set<SettlementGraph.Node> seen = new HashSet<>();
        // Marking from as seen keeps the walk from turning back along the corridor it came in on.
        seen.add(from);
        seen.add(next);
        final ArrayDeque<SettlementGraph.Node> pending = new ArrayDeque<>();
        pending.add(next);
        // Fallback: the fork's town, unless that is where we started.
        SettlementGraph.Node farthest = root.equals(from) ? null : root;
        long farthestSq = -1;
        // walked counts dequeued forks, including ones whose supercell is not built yet, so
        // unbuilt cells still use up the limit.
        for (int walked = 0; walked < FORK_WALK_LIMIT && !pending.isEmpty(); walked++) {
            final SettlementGraph.Node at = pending.poll();
            // Only already built supercells are read here, so this walk never triggers a build.
            final List<SettlementGraph.Edge> incident = cachedEdgesTouching(world, at.x() >> 4, at.z() >> 4);
            if (incident == null) continue;
            for (final SettlementGraph.Edge e : incident) {
                // Edges that touch this chunk but do not end at the current fork give null and are
                // skipped.
                final SettlementGraph.Node far = e.a().equals(at) ? e.b() : (e.b().equals(at) ? e.a() : null);
                if (far == null || !seen.add(far)) continue;
                if (far.isFork()) {
                    pending.add(far);
                    continue;
                }
                // Reaching the fork's own town wins outright, ahead of any farther settlement.
                if (far.equals(root)) return root;
                final long sq = far.distSqTo(from);
                if (sq > farthestSq) {
                    farthestSq = sq;
                    farthest = far;
                }
            }
        }
        return farthest;
    }

    /**
     * Adds the manually configured connections, each end snapped to the nearest
     * clustered settlement node, skipping pairs already connected.
     */
    private static void addManualEdges(final List<SettlementScanner.Settlement> settlements,
                                       final List<SettlementGraph.Edge> edges) {
        final Gen2ManualGraph.Snapshot manual = Gen2ManualGraph.snapshot();
        if (manual.isEmpty()) return;
        final List<SettlementGraph.Node> nodes = SettlementGraph.clusterNodes(settlements);
        final Set<Long> present = new HashSet<>();
        for (final SettlementGraph.Edge e : edges) present.add(e.key());
        for (final long[] pair : manual.connections()) {
            final SettlementGraph.Node a = snap(nodes, Gen2ManualGraph.unpackX(pair[0]), Gen2ManualGraph.unpackZ(pair[0]));
            final SettlementGraph.Node b = snap(nodes, Gen2ManualGraph.unpackX(pair[1]), Gen2ManualGraph.unpackZ(pair[1]));
            if (a == null || b == null || a.equals(b)) continue;
            // don't double up a pair that is already connected
            if (!present.add(SettlementGraph.edgeKey(a.x(), a.z(), b.x(), b.z()))) continue;
            edges.add(new SettlementGraph.Edge(a, b));
        }
    }

    /**
     * The nearest node within the cluster radius of (x,z), or null when none is
     * close enough. Compares squared distances only.
     */
    private static SettlementGraph.Node snap(final List<SettlementGraph.Node> nodes, final int x, final int z) {
        final long radius = SettlementGraph.clusterRadius();
        // The starting bound is the squared cluster radius, so only nodes within that radius can
        // match; with <=, a later node at equal distance replaces an earlier one.
        long best = radius * radius;
        SettlementGraph.Node bestNode = null;
        for (final SettlementGraph.Node node : nodes) {
            // The subtraction is done in long so the squares cannot overflow int for distant
            // coordinates.
            final long dx = (long) node.x() - x, dz = (long) node.z() - z;
            final long d2 = dx * dx + dz * dz;
            if (d2 <= best) {
                best = d2;
                bestNode = node;
            }
        }
        return bestNode;
    }

    /**
     * Moves forks standing on ground with too few reachable exits toward their
     * town, in {@link #FORK_PROBE_STEP}-block steps, until ground with enough
     * exits is found; forks that find none stay where they are. Edges using a
     * moved fork are rewritten, and edges that collapse to a single node dropped.
     */
    private static List<SettlementGraph.Edge> groundForks(final ServerLevel world, final List<SettlementGraph.Edge> edges) {
        // LinkedHashSet keeps each fork once and visits them in edge order, so the result does not
        // depend on hash order.
        final Set<SettlementGraph.Node> forks = new LinkedHashSet<>();
        for (final SettlementGraph.Edge e : edges) {
            if (e.a().isFork()) forks.add(e.a());
            if (e.b().isFork()) forks.add(e.b());
        }
        if (forks.isEmpty()) return edges;

        final RandomState noise = world.getChunkSource().randomState();
        final int minY = world.getMinBuildHeight();
        // maxY is exclusive at minY plus the logical height.
        final int maxY = minY + world.dimensionType().logicalHeight();
        final Map<SettlementGraph.Node, SettlementGraph.Node> moved = new HashMap<>();

        for (final SettlementGraph.Node fork : forks) {
            if (exits(world, noise, fork.x(), fork.z(), minY, maxY) >= MIN_EXITS) continue;
            // A fork on its own town has no direction to slide in.
            final double dx = fork.townX() - fork.x(), dz = fork.townZ() - fork.z();
            final double len = Math.hypot(dx, dz);
            // Below 1 block there is no usable direction, and dividing by len would blow up the
            // step.
            if (len < 1) continue;
            for (int step = 1; step <= FORK_SLIDE_STEPS; step++) {
                // Worked example: unit direction (0.6, 0.8) at step 3 gives an offset of
                // (round(14.4), round(19.2)) = (14, 19).
                final int nx = fork.x() + (int) Math.round((dx / len) * step * FORK_PROBE_STEP);
                final int nz = fork.z() + (int) Math.round((dz / len) * step * FORK_PROBE_STEP);
                if (exits(world, noise, nx, nz, minY, maxY) >= MIN_EXITS) {
                    // The moved fork keeps its town, so destination lookups still resolve to the
                    // same settlement.
                    moved.put(fork, new SettlementGraph.Node(nx, nz, fork.townX(), fork.townZ()));
                    break;
                }
            }
        }
        if (moved.isEmpty()) return edges;
        Routes.LOGGER.info("[Routes gen2] grounded {} fork(s) that stood on unleavable ground.", moved.size());

        final List<SettlementGraph.Edge> out = new ArrayList<>(edges.size());
        for (final SettlementGraph.Edge e : edges) {
            final SettlementGraph.Node a = moved.getOrDefault(e.a(), e.a());
            final SettlementGraph.Node b = moved.getOrDefault(e.b(), e.b());
            // A fork moved onto the other endpoint of its edge would give a self-loop, so that
            // edge is dropped.
            if (a.equals(b)) continue;
            // Untouched edges are reused by identity; only edges with a moved end are rebuilt.
            out.add(a == e.a() && b == e.b() ? e : new SettlementGraph.Edge(a, b));
        }
        return out;
    }

    private static final int MIN_EXITS = 3;
    private static final int FORK_PROBE_STEP = 8;   // blocks per probe step
    private static final int FORK_SLIDE_STEPS = 12;  // up to 96 blocks before giving up

    /**
     * How many of the 8 neighbouring points, {@link #FORK_PROBE_STEP} blocks
     * away, have an estimated surface within the planner's slope limit of the
     * surface at (x,z).
     */
    private static int exits(final ServerLevel world,
                             final RandomState noise,
                             final int x, final int z, final int minY, final int maxY) {
        final int here = SurfaceEstimator.estimateY(world, noise, x, z, minY, maxY);
        int reachable = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                final int n = SurfaceEstimator.estimateY(world, noise, x + dx * FORK_PROBE_STEP, z + dz * FORK_PROBE_STEP, minY, maxY);
                // A neighbour counts when the height difference over one probe step is within the
                // planner's per-step slope limit.
                if (Math.abs(n - here) <= RoutePlanner.maxSlopePerStep()) reachable++;
            }
        }
        return reachable;
    }

    /** Builds one supercell's edge list, timed for the bench. */
    private static List<SettlementGraph.Edge> buildSupercell(final ServerLevel world, final int scX, final int scZ) {
        final long t0 = Gen2Bench.start();
        try {
            return buildSupercellTimed(world, scX, scZ);
        } finally {
            Gen2Bench.stop(Gen2Bench.Stage.SUPERCELL, t0);
        }
    }

    private static List<SettlementGraph.Edge> buildSupercellTimed(final ServerLevel world, final int scX, final int scZ) {
        final int centerChunkX = scX * SUPERCELL_CHUNKS + SUPERCELL_CHUNKS / 2;
        final int centerChunkZ = scZ * SUPERCELL_CHUNKS + SUPERCELL_CHUNKS / 2;

        Gen2Progress.setPhase(Gen2Progress.Phase.SURVEYING);
        final long surveyStart = System.nanoTime();
        final List<SettlementScanner.Settlement> settlements
                = SettlementScanner.enumerate(world, centerChunkX, centerChunkZ, enumRadiusChunks());
        Gen2Progress.noteSurvey(settlements.size(), System.nanoTime() - surveyStart);

        Gen2Progress.setPhase(Gen2Progress.Phase.GRAPH);
        final int k = Math.max(1, Routes.cfg().max_route_connections);
        // Copied into an ArrayList because addManualEdges and removeIf below modify the list.
        List<SettlementGraph.Edge> edges = new ArrayList<>(SettlementGraph.buildMutual(settlements, k, edgeMax()));
        edges = groundForks(world, edges);
        // Manual edges snap to clustered settlement nodes, so adding them after grounding keeps
        // them out of fork moves.
        addManualEdges(settlements, edges);   // after grounding
        // Suppression runs last, so it can remove manual edges as well as generated ones.
        edges.removeIf(edge -> Gen2ManualGraph.isEdgeSuppressed(edge.key()));
        Gen2Progress.announceTotal(edges.size());

        // Graph diagnostics: settlement nodes joined to nothing are reported as isolated.
        final int n = settlements.size();
        final List<SettlementGraph.Node> nodes = SettlementGraph.clusterNodes(settlements);
        // forks are not settlements, so they do not count as linked nodes
        final Set<SettlementGraph.Node> seen = new HashSet<>();
        for (final SettlementGraph.Edge e : edges) {
            if (!e.a().isFork()) seen.add(e.a());
            if (!e.b().isFork()) seen.add(e.b());
        }
        final int linked = seen.size();
        // Only nodes at edge ends are counted; this assumes every non-fork edge end is one of the
        // clustered nodes.
        final int isolated = nodes.size() - linked;
        final int components = SettlementGraph.components(nodes, edges).size();
        Routes.LOGGER.info("[Routes gen2] supercell [{}, {}]: {} settlements -> {} nodes, {} edges, {} component(s), {} isolated.",
                scX, scZ, n, nodes.size(), edges.size(), components, isolated);

        // Keep corridors whose padded bbox touches the supercell.
        final int minX = (scX * SUPERCELL_CHUNKS) << 4, minZ = (scZ * SUPERCELL_CHUNKS) << 4;
        final int maxX = minX + SUPERCELL_CHUNKS * 16 - 1, maxZ = minZ + SUPERCELL_CHUNKS * 16 - 1;
        final List<SettlementGraph.Edge> touching = new ArrayList<>();
        for (final SettlementGraph.Edge e : edges) {
            if (corridorIntersects(e, minX, minZ, maxX, maxZ)) touching.add(e);
        }
        return touching;
    }

    /** Does the corridor's bbox, padded by 216 blocks, touch the given box. */
    private static boolean corridorIntersects(final SettlementGraph.Edge e, final int minX, final int minZ, final int maxX, final int maxZ) {
        // 216 blocks of padding on each side of the endpoint bounding box, so corridors that bend
        // outside it are still kept.
        final int padding = 216;
        final int eMinX = Math.min(e.a().x(), e.b().x()) - padding, eMaxX = Math.max(e.a().x(), e.b().x()) + padding;
        final int eMinZ = Math.min(e.a().z(), e.b().z()) - padding, eMaxZ = Math.max(e.a().z(), e.b().z()) + padding;
        // Inclusive bounds on both sides, so boxes that only touch at an edge still count as
        // intersecting.
        return eMinX <= maxX && eMaxX >= minX && eMinZ <= maxZ && eMaxZ >= minZ;
    }
}
