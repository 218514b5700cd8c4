package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which settlements get a route, and between which pairs.
 *
 * <p>The gen-2 network is built in two steps. First nearby settlements are folded into a single
 * node: a village and the hamlet beside it are one stop, not two. Then a mutual k-nearest
 * neighbour pass decides the edges, and no edge is longer than the given maximum length.
 */
public final class SettlementGraph {

    /** Smallest angle allowed between two spurs leaving one node. */
    public static final double MIN_ANGLE_DEG = 30.0;
    /**
     * Cosine of the minimum angle, so spurs are compared by normalised dot product without an
     * acos: a dot above this value means the two directions are less than 30 degrees apart.
     */
    private static final double MIN_ANGLE_COS = Math.cos(Math.toRadians(MIN_ANGLE_DEG));

    /** The current network revision. */
    public static final int NETWORK_REVISION = 3;

    /** The first network revision. */
    public static final int NETWORK_REVISION_LEGACY = 1;

    /** Minimum-angle thinning applies from revision 2 on. */
    private static boolean thinning() {
        return Gen2Progress.networkRevision() >= 2;
    }

    /** Tiers apply from the current revision on, and only when enabled in config. */
    private static boolean tiered() {
        return Gen2Progress.networkRevision() >= NETWORK_REVISION
            && Routes.cfg().settlement_tiers;
    }

    /** Size class of a settlement. */
    public enum Tier { VILLAGE, TOWN, CITY }

    /**
     * The tier a settlement of this size sits in, or null for a size of zero or less.
     *
     * The thresholds come from config; the city threshold is never below the town one.
     */
    public static Tier tierOf(int size) {
        if (size <= 0) return null;
        RoutesConfig cfg = Routes.cfg();
        int town = Math.max(1, cfg.settlement_tier_town_span);
        int city = Math.max(town, cfg.settlement_tier_city_span);
        return size >= city ? Tier.CITY : size >= town ? Tier.TOWN : Tier.VILLAGE;
    }

    /**
     * Whether {@code to} leaves {@code from} at less than the minimum angle from any spur already
     * kept.
     *
     * Measured at the source, however far apart the landings. The first spur is never refused
     * unless it sits on the source itself.
     */
    private static boolean tooClose(Node from, Node to, List<Node> accepted) {
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len == 0) return true; // on top of it: there is no direction to give it one
        for (Node other : accepted) {
            double ox = other.x() - from.x();
            double oz = other.z() - from.z();
            double olen = Math.sqrt(ox * ox + oz * oz);
            // A kept spur on the source itself has no direction, so it cannot crowd anything and
            // is skipped.
            if (olen == 0) continue;
            // Normalised dot product is the cosine of the angle between the two spurs; greater
            // than cos(30°) means the angle is smaller than 30°, so the candidate is refused.
            if ((dx * ox + dz * oz) / (len * olen) > MIN_ANGLE_COS) return true;
        }
        return false;
    }

    /** @see #clusterRadius() */
    public static final int CLUSTER_RADIUS = 64;
    /**
     * From revision 2 on the fold radius doubles, so settlements up to 128 blocks apart share one
     * node instead of 64.
     */
    public static final int CLUSTER_RADIUS_R2 = 128;

    /** Radius, in blocks, within which settlements are folded into one node. */
    public static int clusterRadius() {
        return Gen2Progress.networkRevision() >= 2 ? CLUSTER_RADIUS_R2 : CLUSTER_RADIUS;
    }

    private SettlementGraph() {}

    /** A position in the finished network: the town that anchors it and, for a fork, its own place. */
    public record Node(int x, int z, int townX, int townZ) {
        /**
         * A settlement node anchors itself, so its town equals its position and isFork() is false.
         */
        public Node(int x, int z) { this(x, z, x, z); }

        /** Whether this stop was created by the network rather than found in it. */
        public boolean isFork() { return x != townX || z != townZ; }

        /** Squared distance in blocks - the integer metric "within N blocks" is checked against. */
        public long distSqTo(Node other) {
            // Widened to long before squaring: an int difference of about 46,341 or more would
            // overflow when multiplied.
            long dx = x - other.x, dz = z - other.z;
            return dx * dx + dz * dz;
        }
    }

    /** A road built between two nodes. */
    public record Edge(Node a, Node b) {
        public double length() {
            return Math.sqrt(a.distSqTo(b));
        }

        /** Order-independent identity of this edge. */
        public long key() {
            return edgeKey(a.x(), a.z(), b.x(), b.z());
        }
    }

    /** Which pass produced an edge. */
    public enum Origin { MUTUAL, NEIGHBOURHOOD, LOOP, ISOLATED }

    /**
     * How much each part of the build kept and dropped.
     *
     * The per-origin counts describe the graph handed to {@link #forkTrunks}; nothing here is read
     * by the build itself.
     */
    public static final class Census {
        private final Map<Origin, Integer> byOrigin = new EnumMap<>(Origin.class);
        private int nodes;
        private int foldedIn;
        private int foldedOut;
        private int rejectedByAngle;

        public int count(Origin origin) { return byOrigin.getOrDefault(origin, 0); }

        public int nodes() { return nodes; }

        /** Edges the scan produced, before forks: the comparison line against the survivors. */
        public int beforeForks() {
            int total = 0;
            for (Origin origin : Origin.values()) total += count(origin);
            return total;
        }

        /** Edges removed by folding fans into fork trees. */
        public int foldedIn() { return foldedIn; }

        /** Edges the fork trees added in their place. */
        public int foldedOut() { return foldedOut; }

        /** Candidates {@link SettlementGraph#tooClose(Node, Node, List)} refused in the nearest-neighbour pass. */
        public int rejectedByAngle() { return rejectedByAngle; }

        private void add(Origin origin) {
            byOrigin.merge(origin, 1, Integer::sum);
        }

        private void rejectAngle() {
            rejectedByAngle++;
        }

        private void fold(int removed, int added) {
            foldedIn += removed;
            foldedOut += added;
        }
    }

    private static void record(Census census, Origin origin) {
        if (census != null) census.add(origin);
    }

    private static void recordAngle(Census census) {
        if (census != null) census.rejectAngle();
    }

    /**
     * An order-independent identity for the edge between two points: the same pair produces the
     * same key whichever node is considered first.
     */
    public static long edgeKey(int ax, int az, int bx, int bz) {
        // Sorting the packed pair puts the smaller first, so (a, b) and (b, a) hash the same input
        // and get the same key.
        long p = pack(ax, az), q = pack(bx, bz);
        long lo = Math.min(p, q), hi = Math.max(p, q);
        // splitmix-style finaliser so neighbouring pairs do not produce neighbouring keys
        long h = lo * 0x9E3779B97F4A7C15L ^ Long.rotateLeft(hi, 31);
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 32);
    }

    private static long pack(int x, int z) {
        // Masking z stops a negative z from sign-extending over the x half, so x sits in the high
        // 32 bits and z in the low 32.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Build the graph: each node links to up to {@code maxConnections} nearest neighbours within
     * {@code maxLenBlocks}, as long as the neighbour has room left too.
     */
    public static List<Edge> build(List<SettlementScanner.Settlement> settlements, int maxConnections, int maxLenBlocks) {
        List<Node> nodes = clusterNodes(settlements);
        // Widened to long so a large maximum length cannot overflow int when squared; all range
        // checks compare squared distances.
        long maxLenSq = (long) maxLenBlocks * maxLenBlocks;
        Map<Node, Integer> degree = new HashMap<>();
        Set<Long> seen = new HashSet<>();
        List<Edge> edges = new ArrayList<>();

        for (Node a : nodes) {
            List<Node> candidates = new ArrayList<>(nodes);
            candidates.remove(a);
            candidates.sort(Comparator.comparingLong(a::distSqTo)
                    .thenComparingInt(Node::x).thenComparingInt(Node::z));
            for (Node b : candidates) {
                // The degree of a grows inside this loop, so the cap is checked again for every
                // candidate.
                if (degree.getOrDefault(a, 0) >= maxConnections) break;
                if (a.distSqTo(b) > maxLenSq) break; // sorted, so nothing closer follows
                // A full neighbour is skipped rather than ending the scan, since a farther one may
                // still have room.
                if (degree.getOrDefault(b, 0) >= maxConnections) continue;
                // The key set rejects the pair when b met a earlier in the outer loop, so no edge
                // is added twice.
                if (seen.add(edgeKey(a.x(), a.z(), b.x(), b.z()))) {
                    edges.add(new Edge(a, b));
                    degree.merge(a, 1, Integer::sum);
                    degree.merge(b, 1, Integer::sum);
                }
            }
        }
        return edges;
    }

    /**
     * How many ways a given place connects.
     *
     * The reach is derived per node from a hash of its position, so it is stable between runs;
     * with tiers on, larger places get a larger share of {@code max}.
     */
    private static int connectionsFor(Node node, int max, int size) {
        if (max <= 1) return 1;
        // mix the position so neighbouring places do not draw neighbouring reach
        long h = node.x() * 341873128712L + node.z() * 132897987541L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        Tier tier = tiered() ? tierOf(size) : null;
        // Without tiers the reach is uniform in 1..max; floorMod keeps it non-negative for a
        // negative hash.
        if (tier == null) return 1 + (int) Math.floorMod(h, (long) max);
        // A tier is a position on the one scale, so the reach is a share of it: off-scale numbers in
        // config cannot push a village above a city.
        int t = tier.ordinal();
        // Splits 1..max into three bands by tier. For max = 7: village 1..3, town 3..5, city 5..7,
        // so a larger tier never draws below a smaller one.
        int lo = 1 + (t * (max - 1)) / 3;
        // Kept at least lo so the band never empties when max is small; for max = 2 every tier
        // gets 1..1 or 1..2.
        int hi = Math.max(lo, 1 + ((t + 1) * (max - 1)) / 3);
        return lo + (int) Math.floorMod(h, (long) (hi - lo + 1));
    }

    /**
     * Build the gen-2 graph: clustered nodes, mutual k-nearest-neighbour edges, capped length.
     *
     * The mutual pass is joined by a relative-neighbourhood pass (an edge where no other node lies
     * closer to both ends than they are to each other) and, if enabled, a Gabriel pass. A node the
     * passes left with no edge at all is linked to its nearest reachable neighbour. Long fans are
     * then folded into shared trunks.
     */
    public static List<Edge> buildMutual(List<SettlementScanner.Settlement> settlements, int k, int maxLenBlocks) {
        return buildMutual(settlements, k, maxLenBlocks, null);
    }

    /** Same graph as {@link #buildMutual(List, int, int)}, with each decision recorded into {@code census}. */
    public static List<Edge> buildMutual(List<SettlementScanner.Settlement> settlements, int k,
                                         int maxLenBlocks, Census census) {
        // Sizes are only read to pick a tier; a node missing from the map would count as size 0,
        // which gives no tier.
        Map<Node, Integer> sizes = clusterWithSizes(settlements, clusterRadius());
        List<Node> nodes = new ArrayList<>(sizes.keySet());
        if (census != null) census.nodes = nodes.size();
        long maxLenSq = (long) maxLenBlocks * maxLenBlocks;

        // Each node's k nearest within range, nearest first
        Map<Node, List<Node>> nearest = new HashMap<>();
        for (Node node : nodes) {
            List<Node> candidates = new ArrayList<>(nodes);
            candidates.remove(node);
            // Out-of-range candidates are removed before the reach is capped, so want never
            // exceeds what can actually be linked.
            candidates.removeIf(c -> node.distSqTo(c) > maxLenSq);
            candidates.sort(Comparator.comparingLong(node::distSqTo)
                .thenComparingInt(Node::x).thenComparingInt(Node::z));
            // The reach asked for, capped by the candidates actually in range.
            int want = Math.min(connectionsFor(node, k, sizes.getOrDefault(node, 0)), candidates.size());
            // Before revision 2 the k nearest are taken as they are, with no angle check.
            if (!thinning()) { nearest.put(node, candidates.subList(0, want)); continue; }

            // Nearest-first, but a new spur has to leave the source far enough round from every kept one.
            List<Node> kept = new ArrayList<>(want);
            for (Node candidate : candidates) {
                // Thinning can leave fewer than want kept when too many candidates sit in the same
                // direction.
                if (kept.size() >= want) break;
                if (tooClose(node, candidate, kept)) { recordAngle(census); continue; }
                kept.add(candidate);
            }
            nearest.put(node, kept);
        }

        // Mutual edges first: both ends must have picked each other.
        Set<Long> seen = new HashSet<>();
        List<Edge> edges = new ArrayList<>();
        Map<Node, Integer> degree = new HashMap<>();
        for (Node a : nodes) {
            for (Node b : nearest.get(a)) {
                // Only edges both ends chose are kept; a one-sided pick is dropped here and may
                // come back in a later pass.
                if (!nearest.get(b).contains(a)) continue;
                if (!seen.add(edgeKey(a.x(), a.z(), b.x(), b.z()))) continue;
                record(census, Origin.MUTUAL);
                edges.add(new Edge(a, b));
                degree.merge(a, 1, Integer::sum);
                degree.merge(b, 1, Integer::sum);
            }
        }

        // Relative Neighbourhood fill-in. The lune between two nodes must be empty of other nodes;
        // a node exactly at the pair's distance does not block (strict <).
        for (int i = 0; i < nodes.size(); i++) {
            Node a = nodes.get(i);
            for (int j = i + 1; j < nodes.size(); j++) {
                Node b = nodes.get(j);
                long abSq = a.distSqTo(b);
                if (abSq > maxLenSq) continue;
                boolean luneEmpty = true;
                for (Node c : nodes) {
                    if (c == a || c == b) continue;
                    // Strict < on both sides: a node in the lune blocks the pair only if it is
                    // nearer to each end than the ends are to each other.
                    if (a.distSqTo(c) < abSq && b.distSqTo(c) < abSq) { luneEmpty = false; break; }
                }
                if (!luneEmpty) continue;
                if (seen.add(edgeKey(a.x(), a.z(), b.x(), b.z()))) {
                    record(census, Origin.NEIGHBOURHOOD);
                    edges.add(new Edge(a, b));
                    degree.merge(a, 1, Integer::sum);
                    degree.merge(b, 1, Integer::sum);
                }
            }
        }

        // Gabriel pass, only when loop closing is enabled: nothing may sit inside the circle whose
        // diameter is the pair.
        if (Routes.cfg().route_loop_closing) {
            for (int i = 0; i < nodes.size(); i++) {
                Node a = nodes.get(i);
                for (int j = i + 1; j < nodes.size(); j++) {
                    Node b = nodes.get(j);
                    long abSq = a.distSqTo(b);
                    if (abSq > maxLenSq) continue;
                    boolean diskEmpty = true;
                    for (Node c : nodes) {
                        if (c == a || c == b) continue;
                        // a node exactly on the circle counts as inside it
                        if (a.distSqTo(c) + b.distSqTo(c) <= abSq) { diskEmpty = false; break; }
                    }
                    if (!diskEmpty) continue;
                    if (seen.add(edgeKey(a.x(), a.z(), b.x(), b.z()))) {
                        record(census, Origin.LOOP);
                        edges.add(new Edge(a, b));
                        degree.merge(a, 1, Integer::sum);
                        degree.merge(b, 1, Integer::sum);
                    }
                }
            }
        }

        // A node the passes above gave nothing is linked anyway: to its nearest kept neighbour, or
        // failing that to the nearest node within twice the maximum length.
        long farLimitSq = 4L * maxLenBlocks * maxLenBlocks;
        for (Node node : nodes) {
            if (degree.getOrDefault(node, 0) > 0) continue;
            Node fallback = null;
            // The kept list is nearest first, so its first entry is the closest in-range neighbour
            // that survived thinning.
            if (!nearest.get(node).isEmpty()) {
                fallback = nearest.get(node).get(0);
            } else {
                // Starting at the far limit, a node at exactly 2× the length is never taken, and
                // with nothing nearer the node stays unlinked.
                long bestSq = farLimitSq;
                for (Node n : nodes) {
                    if (n == node) continue;
                    long sq = node.distSqTo(n);
                    // Equal distances are broken toward the lower x, then z, so the result does
                    // not depend on list order.
                    if (sq < bestSq || (sq == bestSq && fallback != null
                        && (n.x() < fallback.x() || (n.x() == fallback.x() && n.z() < fallback.z())))) {
                        bestSq = sq;
                        fallback = n;
                    }
                }
            }
            // The edge may already exist from the other end's fallback; the key set stops a
            // duplicate.
            if (fallback != null && seen.add(edgeKey(node.x(), node.z(), fallback.x(), fallback.z()))) {
                record(census, Origin.ISOLATED);
                edges.add(new Edge(node, fallback));
                degree.merge(node, 1, Integer::sum);
                degree.merge(fallback, 1, Integer::sum);
            }
        }
        // Every earlier pass feeds this fold, so the census counts by origin describe the graph
        // before forks.
        return forkTrunks(edges, census);
    }

    /** Separation wanted between branches at a fork; the trunk length is this divided by the gap angle. */
    private static final int FORK_SEPARATION = 48;
    /** Shortest edge worth branching. */
    private static final int FORK_MIN_EDGE = 320;
    /** Shortest trunk worth a fork. */
    private static final int FORK_MIN_TRUNK = 112;
    /** Distance kept between a fork and the nearest destination it serves. */
    private static final int FORK_MIN_TAIL = 0;
    /** Recursion depth from which no more forks are made. */
    private static final int FORK_MAX_DEPTH = 4;

    /**
     * Fold fans of long edges at each town into shared trunks.
     *
     * For every node with two or more long scan edges, those edges are removed and replaced by a
     * tree of branches that reaches the same destinations. Towns are handled in x, z order.
     */
    private static List<Edge> forkTrunks(List<Edge> built, Census census) {
        List<Edge> out = new ArrayList<>(built);
        Set<Node> nodeSet = new LinkedHashSet<>();
        for (Edge e : built) { nodeSet.add(e.a()); nodeSet.add(e.b()); }
        List<Node> nodes = new ArrayList<>(nodeSet);
        nodes.sort(Comparator.comparingInt(Node::x).thenComparingInt(Node::z));
        // Only edges from the scan are folded; edges added by earlier folds are left alone.
        Set<Edge> original = new LinkedHashSet<>(built);

        for (Node town : nodes) {
            List<Edge> fan = new ArrayList<>();
            for (Edge e : out) {
                if (!original.contains(e)) continue;
                // Only edges of at least 320 blocks form a fan; shorter spurs at the same town are
                // left direct.
                if ((e.a().equals(town) || e.b().equals(town)) && e.length() >= FORK_MIN_EDGE) fan.add(e);
            }
            if (fan.size() < 2) continue;
            List<Node> stubs = new ArrayList<>();
            for (Edge e : fan) stubs.add(far(e, town));

            int before = out.size();
            // removeAll matches by value and removes every equal copy.
            out.removeAll(fan); // replaced by the branches built below
            int afterRemove = out.size();
            branch(town, stubs, 0, out);
            // Removed and added counts for this town go into the census as the net change in the
            // edge list.
            if (census != null) census.fold(before - afterRemove, out.size() - afterRemove);
        }
        return out;
    }

    /** Connect {@code origin} to every stub, sharing a trunk where the fan allows it. */
    private static void branch(Node origin, List<Node> stubs, int depth, List<Edge> out) {
        if (stubs.size() == 1) {
            out.add(new Edge(origin, stubs.get(0)));
            return;
        }
        // Order the stubs by bearing around the origin, then open that ring at its widest gap.
        List<Node> sorted = new ArrayList<>(stubs);
        sorted.sort(Comparator.comparingDouble((Node s) -> bearing(origin, s))
            .thenComparingInt(Node::x).thenComparingInt(Node::z));
        int n = sorted.size();
        int start = 0;
        double widest = -1;
        for (int i = 0; i < n; i++) {
            double gap = gapBetween(origin, sorted.get(i), sorted.get((i + 1) % n));
            // Strict > keeps the first of equal gaps. The ring is opened after the widest gap, so
            // the fan runs through its narrower angles.
            if (gap > widest) { widest = gap; start = (i + 1) % n; }
        }
        List<Node> fan = new ArrayList<>(n);
        for (int k = 0; k < n; k++) fan.add(sorted.get((start + k) % n));

        // Split the opened fan at its largest inner gap into two sides.
        int split = 0;
        double delta = -1;
        for (int i = 0; i < n - 1; i++) {
            double gap = gapBetween(origin, fan.get(i), fan.get(i + 1));
            // The split falls after index i, so both sides are non-empty whenever n ≥ 2.
            if (gap > delta) { delta = gap; split = i; }
        }
        List<Node> nearSide = new ArrayList<>(fan.subList(0, split + 1));
        List<Node> farSide = new ArrayList<>(fan.subList(split + 1, n));

        double shortest = Double.MAX_VALUE;
        double sumSin = 0, sumCos = 0;
        for (Node s : stubs) {
            shortest = Math.min(shortest, Math.sqrt(origin.distSqTo(s)));
            double b = bearing(origin, s);
            sumSin += Math.sin(b);
            sumCos += Math.cos(b);
        }
        // A wider gap gives a shorter trunk: a 48-block separation over 0.5 rad needs a 96-block
        // trunk. A near-zero gap gives no finite length.
        double trunk = delta > 1e-4 ? FORK_SEPARATION / delta : Double.MAX_VALUE;
        trunk = Math.max(trunk, FORK_MIN_TRUNK);
        // Capped by the nearest stub, so the fork never lands beyond the closest destination it
        // serves.
        trunk = Math.min(trunk, shortest - FORK_MIN_TAIL);
        // The 112 floor can only fail here when the nearest stub is closer than that; depth caps
        // recursion at 4 forks deep.
        if (trunk < FORK_MIN_TRUNK || depth >= FORK_MAX_DEPTH) {
            // No usable trunk: both sides still leave `origin` directly
            branch(origin, nearSide, depth + 1, out);
            branch(origin, farSide, depth + 1, out);
            return;
        }
        // Mean of the unit bearings, so a fan spanning ±π averages correctly rather than toward
        // zero.
        double mean = Math.atan2(sumSin, sumCos);
        Node fork = new Node(
            origin.x() + (int) Math.round(trunk * Math.cos(mean)),
            origin.z() + (int) Math.round(trunk * Math.sin(mean)),
            origin.townX(), origin.townZ());
        out.add(new Edge(origin, fork));
        branch(fork, nearSide, depth + 1, out);
        branch(fork, farSide, depth + 1, out);
    }

    /** Angle turned from {@code a} to {@code b}, as seen from {@code around}, in [0, 2π]. */
    private static double gapBetween(Node around, Node a, Node b) {
        double gap = bearing(around, b) - bearing(around, a);
        // A gap from a bearing to the same bearing is 0, never 2π.
        return gap < 0 ? gap + 2 * Math.PI : gap;
    }

    private static double bearing(Node from, Node to) {
        return Math.atan2(to.z() - from.z(), to.x() - from.x());
    }

    private static Node far(Edge e, Node near) {
        return e.a().equals(near) ? e.b() : e.a();
    }

    /**
     * Group nodes into connected components using the given edges. Stable: components are ordered
     * by size descending, with the lowest node as a tiebreak; nodes within each are sorted.
     */
    public static List<List<Node>> components(List<Node> nodes, List<Edge> edges) {
        Map<Node, Node> parent = new HashMap<>();
        for (Node n : nodes) parent.put(n, n);
        for (Edge e : edges) {
            parent.putIfAbsent(e.a(), e.a());
            parent.putIfAbsent(e.b(), e.b());
        }
        for (Edge e : edges) {
            Node ra = findRoot(parent, e.a()), rb = findRoot(parent, e.b());
            // Linking the two roots joins their components; a null root cannot occur because every
            // edge end was added above.
            if (ra != null && rb != null && !ra.equals(rb)) parent.put(ra, rb);
        }
        Map<Node, List<Node>> byRoot = new HashMap<>();
        for (Node n : nodes) {
            byRoot.computeIfAbsent(findRoot(parent, n), r -> new ArrayList<>()).add(n);
        }
        List<List<Node>> out = new ArrayList<>(byRoot.values());
        // Each component is sorted so its first node is its lowest, which the order of components
        // below relies on.
        for (List<Node> comp : out) comp.sort(Comparator.<Node>comparingInt(Node::x).thenComparingInt(Node::z));
        out.sort(Comparator.<List<Node>>comparingInt(List::size).reversed()
                .thenComparingInt(c -> c.get(0).x()).thenComparingInt(c -> c.get(0).z()));
        return out;
    }

    private static Node findRoot(Map<Node, Node> parent, Node n) {
        Node p = parent.get(n);
        if (p == null) return null;
        // Walks up to the node that is its own parent; there is no path compression, so long
        // chains are walked each time.
        while (!p.equals(n)) { n = p; p = parent.get(n); }
        return n;
    }

    /** Greedy clustering within {@link #clusterRadius()}; each node is the first settlement of its group in x, z order. */
    public static List<Node> clusterNodes(List<SettlementScanner.Settlement> settlements) {
        return clusterNodes(settlements, clusterRadius());
    }

    /** Greedy clustering within the given radius, in blocks. */
    public static List<Node> clusterNodes(List<SettlementScanner.Settlement> settlements, int radiusBlocks) {
        return new ArrayList<>(clusterWithSizes(settlements, radiusBlocks).keySet());
    }

    /** Clusters keyed by their representative, valued by the largest member seen so far. */
    private static LinkedHashMap<Node, Integer> clusterWithSizes(List<SettlementScanner.Settlement> settlements,
                                                                 int radiusBlocks) {
        List<SettlementScanner.Settlement> sorted = new ArrayList<>(settlements);
        sorted.sort(Comparator.comparingInt(SettlementScanner.Settlement::blockX)
            .thenComparingInt(SettlementScanner.Settlement::blockZ));
        long radiusSq = (long) radiusBlocks * radiusBlocks;
        LinkedHashMap<Node, Integer> nodes = new LinkedHashMap<>();
        nodeLoop:
        for (SettlementScanner.Settlement s : sorted) {
            // Greedy in x, z order: a settlement joins the first existing node within the radius,
            // even if a later node would be nearer.
            for (Map.Entry<Node, Integer> node : nodes.entrySet()) {
                long dx = node.getKey().x() - s.blockX(), dz = node.getKey().z() - s.blockZ();
                // ≤ the radius squared, so a settlement exactly at the radius is folded in.
                if (dx * dx + dz * dz <= radiusSq) {
                    // A cluster's size is its largest member, not the sum, so many small places do
                    // not add up to a city.
                    node.setValue(Math.max(node.getValue(), s.size()));
                    continue nodeLoop;
                }
            }
            nodes.put(new Node(s.blockX(), s.blockZ()), s.size());
        }
        return nodes;
    }
}
