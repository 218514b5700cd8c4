package com.callaria.gen2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The <strong>manual settlement graph</strong>.
 *
 * <p>It holds:</p>
 * <ul>
 *   <li><b>settlements</b> — manually placed points, each with an optional <b>name</b>;</li>
 *   <li><b>connections</b> — explicit, undirected links between them;</li>
 *   <li><b>suppressions</b> — suppressed settlement positions and suppressed route edges.</li>
 * </ul>
 *
 * <p>It is a Minecraft {@link SavedData}, so it is persisted across server restarts. Every mutation publishes
 * a fresh immutable {@link Snapshot}; the static readers use only that snapshot, never the live SavedData.</p>
 */
public class Gen2ManualGraph extends SavedData {

    /** Serialized key on the overworld. */
    public static final String KEY = "routes_gen2_manual";
    /** Set id stamped on manual settlements. */
    public static final ResourceLocation MANUAL_SET = ResourceLocation.fromNamespaceAndPath("routes", "manual");

    /** Settlements, packed {@link #pack} block keys (insertion-ordered). */
    private final LinkedHashSet<Long> settlements = new LinkedHashSet<>();
    /** The <b>name</b> of a settlement: packed key → name. Only {@link #addSettlement} sets one. */
    private final LinkedHashMap<Long, String> names = new LinkedHashMap<>();
    /** Explicit undirected connections between settlements, {@code [keyA, keyB]}. */
    private final List<long[]> connections = new ArrayList<>();
    /** Suppressed settlement positions (packed keys). */
    private final LinkedHashSet<Long> suppressed = new LinkedHashSet<>();
    /** Suppressed route edges, by their {@link SettlementGraph.Edge#key edge key}. */
    private final LinkedHashSet<Long> suppressedEdges = new LinkedHashSet<>();

    /** An immutable view of the graph for off-thread reads. */
    public record Snapshot(long[] settlements, long[][] connections, Map<Long, String> names, long[] suppressed, long[] suppressedEdges) {
        /**
         * Only settlements count; a snapshot holding just suppressions or names still reports
         * empty.
         */
        public boolean isEmpty() { return settlements.length == 0; }
    }

    private static final Snapshot EMPTY = new Snapshot(new long[0], new long[0][], Map.of(), new long[0], new long[0]);
    /**
     * Volatile so off-thread readers see each newly published snapshot whole, never a partly built
     * one.
     */
    private static volatile Snapshot snapshot = EMPTY;

    /** Snapshot accessor (no server access). */
    public static Snapshot snapshot() { return snapshot; }

    /** Load the graph from the level's data storage and publish its snapshot. */
    public static void prime(final ServerLevel world) {
        get(world).publish();
    }

    /** Reset the published snapshot to empty. */
    public static void clearSnapshot() { snapshot = EMPTY; }

    private void publish() {
        final long[] s = new long[settlements.size()];
        int i = 0; for (final long k : settlements) s[i++] = k;
        final long[] sup = new long[suppressed.size()];
        int j = 0; for (final long k : suppressed) sup[j++] = k;
        final long[] supEdges = new long[suppressedEdges.size()];
        int e = 0; for (final long k : suppressedEdges) supEdges[e++] = k;
        // Arrays and a copied map keep later edits to the live collections from reaching readers;
        // the connection pair arrays themselves are shared, not copied.
        snapshot = new Snapshot(s, connections.toArray(new long[0][]), Map.copyOf(names), sup, supEdges);
    }

    public static Gen2ManualGraph get(final ServerLevel world) {
        // Creates and registers an empty graph the first time the key is absent.
        return world.getDataStorage().computeIfAbsent(type(), KEY);
    }

    private static SavedData.Factory<Gen2ManualGraph> type() {
        return new SavedData.Factory<>(Gen2ManualGraph::new, Gen2ManualGraph::fromNbt, null);
    }

    // ---- mutation (each republishes the snapshot) ----

    /** @return true if the settlement was added (false if already present). */
    public boolean addSettlement(final int x, final int z, final String name) {
        // A duplicate position returns false and leaves the existing name unchanged.
        if (!this.settlements.add(pack(x, z))) return false;
        // Only a non-blank name is stored, trimmed.
        if (name != null && !name.isBlank()) this.names.put(pack(x, z), name.trim());
        this.setDirty();
        this.publish();
        return true;
    }

    /**
     * Drop the manual settlement nearest (x,z) within {@code radius}, plus its name and every connection
     * touching it — the inverse of {@link #addSettlement}. Unlike {@link #suppress} this does NOT seed
     * {@link #suppressed}.
     *
     * @return {@code {x, z}} of the removed point, or {@code null} if none was that close
     */
    public long[] removeSettlementNear(final int x, final int z, final int radius) {
        // Keys are looked up before removal so the name and every connection touching the point go
        // with it.
        final Long hit = this.nearest(x, z, radius);
        if (hit == null) return null;
        final long key = hit;
        this.settlements.remove(key);
        this.names.remove(key);
        this.connections.removeIf(p -> p[0] == key || p[1] == key);
        this.setDirty();
        this.publish();
        return new long[] { unpackX(key), unpackZ(key) };
    }

    /** Connect two existing manual settlements. @return true if a new connection was created. */
    public boolean connect(final long keyA, final long keyB) {
        // Self-links and links to unknown points are refused, so every stored connection joins two
        // distinct settlements.
        if (keyA == keyB || !this.settlements.contains(keyA) || !this.settlements.contains(keyB)) return false;
        // Either orientation counts as the same link because connections are undirected.
        for (final long[] p : this.connections)
            if ((p[0] == keyA && p[1] == keyB) || (p[0] == keyB && p[1] == keyA)) return false;
        this.connections.add(new long[] { keyA, keyB });
        this.setDirty();
        this.publish();
        return true;
    }

    /** Remove a connection between two settlements. @return true if it existed. */
    public boolean disconnect(final long keyA, final long keyB) {
        if (!this.connections.removeIf(p -> (p[0] == keyA && p[1] == keyB) || (p[0] == keyB && p[1] == keyA))) return false;
        this.setDirty();
        this.publish();
        return true;
    }

    /**
     * The packed key of the nearest manual settlement within {@code radius} blocks of (x,z), or {@code null}
     * if none is that close.
     */
    public Long nearest(final int x, final int z, final int radius) {
        Long bestKey = null;
        // Starting at radius squared makes anything farther than radius unreachable; a negative
        // radius still squares to positive.
        long bestDistSq = (long) radius * radius;
        for (final long k : this.settlements) {
            final long dx = (long) unpackX(k) - x, dz = (long) unpackZ(k) - z;
            final long distSq = dx * dx + dz * dz;
            // On equal distance the later settlement in insertion order wins, because of the <=.
            if (distSq <= bestDistSq) { bestDistSq = distSq; bestKey = k; }
        }
        return bestKey;
    }

    /**
     * The manual settlements within {@code radiusChunks} (Chebyshev) of a chunk. Read from the published
     * snapshot (off-thread-safe), tagged with {@link #MANUAL_SET}.
     */
    public static List<SettlementScanner.Settlement> near(final int centerChunkX, final int centerChunkZ,
                                                          final int radiusChunks) {
        final List<SettlementScanner.Settlement> out = new ArrayList<>();
        for (final long k : snapshot.settlements()) {
            final int x = unpackX(k), z = unpackZ(k);
            // Shifting by 4 floors block coordinates to chunks, negatives included: block -1 lands
            // in chunk -1.
            if (Math.max(Math.abs((x >> 4) - centerChunkX), Math.abs((z >> 4) - centerChunkZ)) <= radiusChunks)
                out.add(new SettlementScanner.Settlement(x, z, MANUAL_SET));
        }
        return out;
    }

    /** @return true if a new suppression was created. */
    public boolean suppress(final int x, final int z) {
        if (!this.suppressed.add(pack(x, z))) return false;
        this.setDirty();
        this.publish();
        return true;
    }

    /** Restore a previously suppressed settlement. @return true if it was suppressed. */
    public boolean unsuppress(final int x, final int z) {
        if (!this.suppressed.remove(pack(x, z))) return false;
        this.setDirty();
        this.publish();
        return true;
    }

    public List<Long> suppressed() { return List.copyOf(this.suppressed); }

    /** Suppress a route edge by its key. @return true if it was newly suppressed. */
    public boolean suppressEdge(final long edgeKey) {
        if (!this.suppressedEdges.add(edgeKey)) return false;
        this.setDirty();
        this.publish();
        return true;
    }

    /** Restore a suppressed route edge. @return true if it was suppressed. */
    public boolean unsuppressEdge(final long edgeKey) {
        if (!this.suppressedEdges.remove(edgeKey)) return false;
        this.setDirty();
        this.publish();
        return true;
    }

    /**
     * The most-recently suppressed edge. Insertion-ordered, so the last element is the last suppressed.
     * {@code null} when nothing is suppressed.
     */
    public Long lastSuppressedEdge() {
        Long last = null;
        // Walks the whole set because LinkedHashSet has no direct access to its last element.
        for (final long k : this.suppressedEdges) last = k;   // LinkedHashSet iterates oldest→newest
        return last;
    }

    /** How many route edges are suppressed. */
    public int suppressedEdgeCount() { return this.suppressedEdges.size(); }

    /** Off-thread snapshot accessor: is this edge key suppressed? */
    public static boolean isEdgeSuppressed(final long edgeKey) {
        // A linear scan; cost grows with the number of suppressed edges.
        for (final long k : snapshot.suppressedEdges()) if (k == edgeKey) return true;
        return false;
    }

    /**
     * True if {@code (x,z)} lies within the cluster radius of a suppressed point. Reads the snapshot, so it is
     * safe off the world thread.
     */
    public static boolean isSuppressed(final int x, final int z) {
        final long[] sup = snapshot.suppressed();
        if (sup.length == 0) return false;
        final long cap = SettlementGraph.clusterRadius();
        final long capSq = cap * cap;
        for (final long k : sup) {
            final long dx = (long) unpackX(k) - x, dz = (long) unpackZ(k) - z;
            // Suppression covers a disc around each point, so a settlement that drifts slightly
            // between scans stays hidden.
            if (dx * dx + dz * dz <= capSq) return true;
        }
        return false;
    }

    /** Connections between settlements, as {@code [keyA, keyB]} pairs. */
    public List<long[]> connections() { return List.copyOf(this.connections); }

    /** All manual settlements, in insertion order. */
    public List<Long> settlements() { return List.copyOf(this.settlements); }

    /**
     * The settlement <em>name</em> nearest (x,z), if one sits within the cluster radius, else {@code null}.
     * Reads the snapshot, so it is safe off the world thread.
     */
    public static String nameAt(final int x, final int z) {
        final Map<Long, String> named = snapshot.names();
        if (named.isEmpty()) return null;
        final long cap = SettlementGraph.clusterRadius();
        long best = cap * cap;
        String bestName = null;
        for (final Map.Entry<Long, String> e : named.entrySet()) {
            final long dx = (long) unpackX(e.getKey()) - x, dz = (long) unpackZ(e.getKey()) - z;
            final long dist2 = dx * dx + dz * dz;
            // With <=, ties on distance go to the later name in map order.
            if (dist2 <= best) { best = dist2; bestName = e.getValue(); }
        }
        return bestName;
    }

    public boolean isEmpty() { return this.settlements.isEmpty(); }

    // ---- packing helpers ----

    /** Pack a world {@code (x, z)} block coordinate into one map key. */
    public static long pack(final int x, final int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public static int unpackX(final long k) { return (int) (k >> 32); }

    /**
     * The cast keeps the low 32 bits, restoring the sign of a negative z.
     */
    public static int unpackZ(final long k) { return (int) k; }

    // ---- persistence ----

    @Override
    public CompoundTag save(final CompoundTag nbt, final HolderLookup.Provider lookup) {
        final long[] s = new long[this.settlements.size()];
        int i = 0; for (final long k : this.settlements) s[i++] = k;
        nbt.putLongArray("s", s);
        final long[] c = new long[this.connections.size() * 2];
        // Connections are flattened as consecutive pairs; fromNbt reads them back two at a time.
        for (int j = 0; j < this.connections.size(); j++) { c[j * 2] = this.connections.get(j)[0]; c[j * 2 + 1] = this.connections.get(j)[1]; }
        nbt.putLongArray("c", c);
        final long[] sup = new long[this.suppressed.size()];
        int m = 0; for (final long k : this.suppressed) sup[m++] = k;
        nbt.putLongArray("x", sup);
        final long[] supEdges = new long[this.suppressedEdges.size()];
        int q = 0; for (final long k : this.suppressedEdges) supEdges[q++] = k;
        nbt.putLongArray("xe", supEdges);
        // Names keyed by the packed location as a string (CompoundTag keys are strings). Only named points
        // are stored, so a graph with no labels writes an empty map and loads unchanged.
        final CompoundTag named = new CompoundTag();
        for (final Map.Entry<Long, String> e : this.names.entrySet()) named.putString(Long.toString(e.getKey()), e.getValue());
        nbt.put("n", named);
        return nbt;
    }

    private static Gen2ManualGraph fromNbt(final CompoundTag nbt, final HolderLookup.Provider lookup) {
        final Gen2ManualGraph state = new Gen2ManualGraph();
        for (final long k : nbt.getLongArray("s")) state.settlements.add(k);
        for (final long k : nbt.getLongArray("x")) state.suppressed.add(k);
        for (final long k : nbt.getLongArray("xe")) state.suppressedEdges.add(k);
        // Restore names only for points that still exist (a name should not outlive its settlement).
        final CompoundTag named = nbt.getCompound("n");
        for (final String key : named.getAllKeys()) {
            try {
                final long packed = Long.parseLong(key);
                // Parsed keys that name no loaded settlement are dropped.
                if (state.settlements.contains(packed)) state.names.put(packed, named.getString(key));
            } catch (final NumberFormatException ignored) { /* skip a malformed key */ }
        }
        final long[] c = nbt.getLongArray("c");
        // i + 1 < length ignores a trailing odd value instead of reading past the end.
        for (int i = 0; i + 1 < c.length; i += 2)
            // Only restore connections whose endpoints both still exist.
            if (state.settlements.contains(c[i]) && state.settlements.contains(c[i + 1]))
                state.connections.add(new long[] { c[i], c[i + 1] });
        return state;
    }
}
