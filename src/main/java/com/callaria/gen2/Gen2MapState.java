package com.callaria.gen2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side saved state for the gen2 route network: per-chunk kinds, one-way latches, discovery
 * records for cities, routes and areas, signpost and waystone anchors, town names and add-on data.
 */
public class Gen2MapState extends SavedData {
    public static final String KEY = "routes_gen2_map";

    private final Map<Long, Byte> chunks = new HashMap<>();
    private int revision;
    private boolean spawnPlaced;
    // Terrain shaping is a one-way latch: 0 = not yet decided, 1 = enabled, 2 = disabled.
    // Decided on first read: only a fresh world (age 0) that wants it gets it enabled.
    private byte terrainShaping;

    // Layout revision, latched on first read: a fresh world takes the current one, an existing
    // world is kept at 1.
    private int networkRevision;

    // ─── discovery records ───────────────────────────────────────────────────────────────────────
    private final LinkedHashSet<Long> visitedCities = new LinkedHashSet<>();
    // cityA, cityB, route number, bitmask of endpoints seen. Saves without masks load with mask 3.
    private final LinkedHashMap<Long, long[]> visitedRoutes = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Long> waystoneAnchors = new LinkedHashMap<>();
    private final LinkedHashMap<Long, SignAnchors> signAnchors = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Integer> visitedAreas = new LinkedHashMap<>();
    private int routeCounter;
    private int areaCounter;

    // ─── per-addon data ──────────────────────────────────────────────────────────────────────────
    /**
     * Per add-on slot bitmasks, keyed by modId, then by edge key.
     */
    private final HashMap<String, HashMap<Long, Long>> addonSlots = new HashMap<>();
    /**
     * Per add-on city marks, keyed by modId, then by packed city; the first mark for a city wins.
     */
    private final HashMap<String, HashMap<Long, Long>> addonCityMarks = new HashMap<>();
    /**
     * Per add-on keep-out circles: modId -> packed XZ center -> largest radius recorded.
     */
    private final HashMap<String, LinkedHashMap<Long, Integer>> keepOuts = new HashMap<>();

    public static Gen2MapState get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(type(), KEY);
    }

    private static SavedData.Factory<Gen2MapState> type() {
        return new SavedData.Factory<>(Gen2MapState::new, Gen2MapState::fromNbt, null);
    }

    /** Records a chunk's kind. Returns false (no dirty write) when an equal-or-stronger kind is set. */
    public boolean put(long chunkPos, byte kind) {
        Byte old = chunks.get(chunkPos);
        // Kinds only go up: a lower or equal byte value never replaces the stored one. Byte
        // comparison is signed, so a negative kind ranks below 0.
        if (old != null && old >= kind) return false;
        chunks.put(chunkPos, kind);
        // The revision changes only when a chunk's kind really changes, so readers can compare
        // revisions to see whether the chunk map moved.
        revision++;
        setDirty();
        return true;
    }

    public int revision() { return revision; }
    /** Bumps the revision without marking the state dirty. */
    public void bumpRevision() { revision++; }

    public boolean isEmpty() { return chunks.isEmpty(); }
    public boolean isSpawnPlaced() { return spawnPlaced; }

    /** The world's layout revision, latched on first read: the current one for a fresh world, 1 otherwise. */
    public int networkRevision(int current, long worldAge) {
        // 0 means not yet decided. A saved 0, or a save without "netrev", is decided again on the
        // next read.
        if (networkRevision == 0) {
            networkRevision = worldAge == 0L ? current : SettlementGraph.NETWORK_REVISION_LEGACY; // established worlds grandfathered to 1
            setDirty();
        }
        return networkRevision;
    }

    /** True when terrain shaping is enabled for this world — latched on first read (see field comment). */
    public boolean terrainShaping(boolean wanted, long worldAge) {
        if (terrainShaping == 0) {
            // Whatever is decided here, and with what world age, is stored and reused later;
            // changing "wanted" has no effect after the first read.
            terrainShaping = (byte) (wanted && worldAge == 0L ? 1 : 2); // established worlds grandfathered frozen
            setDirty();
        }
        return terrainShaping == 1;
    }

    /**
     * Latches that the spawn placement has happened.
     */
    public void markSpawnPlaced() {
        spawnPlaced = true;
        setDirty();
    }

    public Map<Long, Byte> chunks() { return chunks; }

    /** Stores a node's waystone position; returns false if the same position was already stored. */
    public boolean setWaystoneAnchor(long packedNodePos, BlockPos waystone) {
        long asLong = waystone.asLong();
        // The new position is always stored. A false return means only that the same position was
        // already there, and the write is not marked dirty.
        Long prev = waystoneAnchors.put(packedNodePos, asLong);
        if (prev != null && prev == asLong) return false;
        setDirty();
        return true;
    }

    public BlockPos waystoneAnchor(long packedNodePos) {
        Long packed = waystoneAnchors.get(packedNodePos);
        return packed == null ? null : BlockPos.of(packed);
    }

    /** Marks a city (by its packed node position) visited; false if it already was. */
    public boolean visitCity(long packedNodePos) {
        if (visitedCities.add(packedNodePos)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * The route's stable number, assigned from the counter the first time the route is seen.
     */
    public int numberRoute(long edgeKey, long cityA, long cityB) {
        long[] e = visitedRoutes.get(edgeKey);
        // A route keeps its first number, and the cities given on later calls are ignored.
        if (e != null) return (int) e[2];
        // Numbers start at 1, so 0 can serve as "already seen" in visitRouteEndpoint.
        int number = ++routeCounter;
        visitedRoutes.put(edgeKey, new long[]{cityA, cityB, number, 0});
        setDirty();
        return number;
    }

    /**
     * Marks one endpoint bit of a route seen. Returns the route number when the bit was not yet set,
     * 0 when it already was.
     */
    public int visitRouteEndpoint(long edgeKey, long cityA, long cityB, long endpointBit) {
        int number = numberRoute(edgeKey, cityA, cityB);
        long[] e = visitedRoutes.get(edgeKey);
        // endpointBit is a caller-chosen mask. When it has several bits, any one already set gives
        // 0 and leaves the others unset.
        if ((e[3] & endpointBit) != 0) return 0;
        e[3] |= endpointBit;
        setDirty();
        return number;
    }

    public Set<Long> visitedCities() { return visitedCities; }
    public Map<Long, long[]> visitedRoutes() { return visitedRoutes; }

    // ─── signpost anchors per route ──────────────────────────────────────────────────────────────
    public record SignAnchors(String townA, String townB, List<Long> positions) {}

    public void addSignAnchor(long edgeKey, long packedPos, String townA, String townB) {
        SignAnchors anchors = signAnchors.get(edgeKey);
        if (anchors == null) {
            List<Long> positions = new ArrayList<>(4);
            positions.add(packedPos);
            signAnchors.put(edgeKey, new SignAnchors(townA, townB, positions));
            setDirty();
            return;
        }
        // Positions are unique per edge. The town names from the first call stay even if later
        // calls pass different ones.
        if (anchors.positions().contains(packedPos)) return;
        anchors.positions().add(packedPos);
        setDirty();
    }

    public Map<Long, SignAnchors> signAnchors() { return signAnchors; }

    // ─── areas, numbered by discovery ────────────────────────────────────────────────────────────
    /** Numbers a newly discovered area; returns 0 if the area was already known. */
    public int visitArea(long anchorChunk) {
        if (visitedAreas.containsKey(anchorChunk)) return 0;
        int number = ++areaCounter;
        visitedAreas.put(anchorChunk, number);
        setDirty();
        return number;
    }

    public Map<Long, Integer> visitedAreas() { return visitedAreas; }

    // ─── per-addon data ──────────────────────────────────────────────────────────────────────────
    /** An add-on's own city marks, or an empty map when it has none. */
    public Map<Long, Long> addonCityMarks(String modId) {
        HashMap<Long, Long> owned = addonCityMarks.get(modId);
        // Map.of() is immutable, so callers must not write through the result when the add-on has
        // no marks.
        return owned == null ? Map.of() : owned;
    }

    /** True if an add-on has already marked this city (first mark wins). */
    public boolean hasAddonCityMark(String modId, long cityPacked) {
        HashMap<Long, Long> owned = addonCityMarks.get(modId);
        return owned != null && owned.containsKey(cityPacked);
    }

    public void markAddonCity(String modId, long cityPacked, long markPacked) {
        HashMap<Long, Long> owned = addonCityMarks.computeIfAbsent(modId, k -> new HashMap<>());
        if (owned.putIfAbsent(cityPacked, markPacked) == null) setDirty();
    }

    /** The slot bitmask an add-on recorded for this edge (0 = none). */
    public long addonSlots(String modId, long edgeKey) {
        HashMap<Long, Long> owned = addonSlots.get(modId);
        return owned == null ? 0L : owned.getOrDefault(edgeKey, 0L);
    }

    /** Sets one bit on an add-on's own slot mask. */
    public void markAddonSlot(String modId, long edgeKey, int bit) {
        HashMap<Long, Long> owned = addonSlots.computeIfAbsent(modId, k -> new HashMap<>());
        long prev = owned.getOrDefault(edgeKey, 0L);
        // The shift count is taken mod 64, so bit must be 0..63; 64 sets bit 0 again.
        long updated = prev | (1L << bit);
        if (updated != prev) {
            owned.put(edgeKey, updated);
            setDirty();
        }
    }

    /**
     * Every keep-out record merged across add-ons: packed center XZ -> largest radius.
     */
    public Map<Long, Integer> keepOuts() {
        LinkedHashMap<Long, Integer> all = new LinkedHashMap<>();
        for (LinkedHashMap<Long, Integer> owned : keepOuts.values()) {
            for (Map.Entry<Long, Integer> e : owned.entrySet()) {
                // A center recorded by several add-ons keeps the widest radius. Add-on order can
                // differ between runs because the outer map is a HashMap.
                all.merge(e.getKey(), e.getValue(), Math::max);
            }
        }
        return all;
    }

    /** Records one keep-out circle, keeping the widest radius seen per center. */
    public void markKeepOut(String modId, long packedXZ, int radius) {
        LinkedHashMap<Long, Integer> owned = keepOuts.computeIfAbsent(modId, k -> new LinkedHashMap<>());
        Integer prev = owned.get(packedXZ);
        // Radii only grow; a smaller or equal one is ignored.
        if (prev == null || prev < radius) {
            owned.put(packedXZ, radius);
            setDirty();
        }
    }

    // ─── first-come town naming ──────────────────────────────────────────────────────────────────
    /**
     * First-come name per packed town position; {@link Gen2NameLedger} primes its memory from these.
     */
    private final LinkedHashMap<Long, String> townNames = new LinkedHashMap<>();
    public Map<Long, String> townNames() { return townNames; }
    public void putTownName(long packedTown, String name) {
        if (name == null || name.isEmpty()) return;
        if (townNames.putIfAbsent(packedTown, name) == null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
        // The chunk keys and kinds go into two parallel arrays filled in one pass, so index i
        // pairs c[i] with k[i].
        long[] c = new long[chunks.size()];
        byte[] k = new byte[chunks.size()];
        int i = 0;
        for (Map.Entry<Long, Byte> e : chunks.entrySet()) {
            c[i] = e.getKey();
            k[i] = e.getValue();
            i++;
        }
        nbt.putLongArray("c", c);
        nbt.putByteArray("k", k);
        nbt.putBoolean("spawn", spawnPlaced);
        nbt.putByte("shape", terrainShaping);
        nbt.putInt("netrev", networkRevision);
        nbt.putLongArray("vc", visitedCities.stream().mapToLong(Long::longValue).toArray());
        long[] wn = new long[waystoneAnchors.size()];
        long[] wp = new long[waystoneAnchors.size()];
        int wi = 0;
        for (Map.Entry<Long, Long> e : waystoneAnchors.entrySet()) {
            wn[wi] = e.getKey();
            wp[wi] = e.getValue();
            wi++;
        }
        nbt.putLongArray("wn", wn);
        nbt.putLongArray("wpos", wp);
        long[] vk = new long[visitedRoutes.size()];
        long[] vca = new long[visitedRoutes.size()];
        long[] vcb = new long[visitedRoutes.size()];
        int[] vn = new int[visitedRoutes.size()];
        long[] vm = new long[visitedRoutes.size()];
        int j = 0;
        for (Map.Entry<Long, long[]> e : visitedRoutes.entrySet()) {
            vk[j] = e.getKey();
            vca[j] = e.getValue()[0];
            vcb[j] = e.getValue()[1];
            // Route numbers come from an int counter, so narrowing to int on save loses nothing.
            vn[j] = (int) e.getValue()[2];
            vm[j] = e.getValue()[3];
            j++;
        }
        nbt.putLongArray("vk", vk);
        nbt.putLongArray("vca", vca);
        nbt.putLongArray("vcb", vcb);
        nbt.putIntArray("vn", vn);
        nbt.putLongArray("vm", vm);
        long[] ak = new long[visitedAreas.size()];
        int[] an = new int[visitedAreas.size()];
        int m = 0;
        for (Map.Entry<Long, Integer> e : visitedAreas.entrySet()) {
            ak[m] = e.getKey();
            an[m] = e.getValue();
            m++;
        }
        nbt.putLongArray("ak", ak);
        nbt.putIntArray("an", an);
        CompoundTag anchorsNbt = new CompoundTag();
        for (Map.Entry<Long, SignAnchors> e : signAnchors.entrySet()) {
            SignAnchors a = e.getValue();
            CompoundTag one = new CompoundTag();
            // Null town names are saved as "" and load back as "", not null.
            one.putString("a", a.townA() == null ? "" : a.townA());
            one.putString("b", a.townB() == null ? "" : a.townB());
            long[] positions = new long[a.positions().size()];
            for (int q = 0; q < positions.length; q++) positions[q] = a.positions().get(q);
            one.putLongArray("p", positions);
            anchorsNbt.put(Long.toHexString(e.getKey()), one);
        }
        nbt.put("sa", anchorsNbt);
        CompoundTag cityMarksNbt = new CompoundTag();
        for (Map.Entry<String, HashMap<Long, Long>> owner : addonCityMarks.entrySet()) {
            long[] cck = new long[owner.getValue().size()];
            long[] ccp = new long[owner.getValue().size()];
            int ci = 0;
            for (Map.Entry<Long, Long> e : owner.getValue().entrySet()) {
                cck[ci] = e.getKey();
                ccp[ci] = e.getValue();
                ci++;
            }
            CompoundTag one = new CompoundTag();
            one.putLongArray("cck", cck);
            one.putLongArray("ccp", ccp);
            cityMarksNbt.put(owner.getKey(), one);
        }
        nbt.put("addonCityMarks", cityMarksNbt);
        CompoundTag slotsNbt = new CompoundTag();
        for (Map.Entry<String, HashMap<Long, Long>> owner : addonSlots.entrySet()) {
            long[] trk = new long[owner.getValue().size()];
            long[] trm = new long[owner.getValue().size()];
            int t = 0;
            for (Map.Entry<Long, Long> e : owner.getValue().entrySet()) {
                trk[t] = e.getKey();
                trm[t] = e.getValue();
                t++;
            }
            CompoundTag one = new CompoundTag();
            one.putLongArray("trk", trk);
            one.putLongArray("trm", trm);
            slotsNbt.put(owner.getKey(), one);
        }
        nbt.put("addonSlots", slotsNbt);
        CompoundTag keepOutNbt = new CompoundTag();
        for (Map.Entry<String, LinkedHashMap<Long, Integer>> owner : keepOuts.entrySet()) {
            long[] kop = new long[owner.getValue().size()];
            int[] kor = new int[owner.getValue().size()];
            int ki = 0;
            for (Map.Entry<Long, Integer> e : owner.getValue().entrySet()) {
                kop[ki] = e.getKey();
                kor[ki] = e.getValue();
                ki++;
            }
            CompoundTag one = new CompoundTag();
            one.putLongArray("kop", kop);
            one.putIntArray("kor", kor);
            keepOutNbt.put(owner.getKey(), one);
        }
        nbt.put("keepOuts", keepOutNbt);
        CompoundTag namesNbt = new CompoundTag();
        for (Map.Entry<Long, String> e : townNames.entrySet()) {
            namesNbt.putString(Long.toHexString(e.getKey()), e.getValue());
        }
        nbt.put("townNames", namesNbt);
        return nbt;
    }

    public static Gen2MapState fromNbt(CompoundTag nbt, HolderLookup.Provider lookup) {
        Gen2MapState state = new Gen2MapState();
        long[] c = nbt.getLongArray("c");
        byte[] k = nbt.getByteArray("k");
        // When the arrays differ in length, the extra entries are dropped.
        for (int i = 0; i < c.length && i < k.length; i++) {
            state.chunks.put(c[i], k[i]);
        }
        state.spawnPlaced = nbt.getBoolean("spawn");
        state.terrainShaping = nbt.getByte("shape");
        state.networkRevision = nbt.getInt("netrev");
        for (long packed : nbt.getLongArray("vc")) state.visitedCities.add(packed);
        long[] wn = nbt.getLongArray("wn");
        long[] wp = nbt.getLongArray("wpos");
        for (int i = 0; i < wn.length && i < wp.length; i++) state.waystoneAnchors.put(wn[i], wp[i]);
        long[] vk = nbt.getLongArray("vk");
        long[] vca = nbt.getLongArray("vca");
        long[] vcb = nbt.getLongArray("vcb");
        int[] vn = nbt.getIntArray("vn");
        long[] vm = nbt.getLongArray("vm");
        int maxNumber = 0;
        // Routes are kept only up to the shortest of the key, city and number arrays; the mask
        // array may be shorter or absent without dropping entries.
        for (int i = 0; i < vk.length && i < vca.length && i < vcb.length && i < vn.length; i++) {
            // A route restored without a mask gets bits 1 and 2 set, so visitRouteEndpoint returns
            // 0 for either end and never re-announces it.
            long mask = i < vm.length ? vm[i] : 3; // saves without masks: both ends count as seen
            state.visitedRoutes.put(vk[i], new long[]{vca[i], vcb[i], vn[i], mask});
            maxNumber = Math.max(maxNumber, vn[i]);
        }
        // The counter resumes at the highest saved number, so a new route gets max + 1 even if
        // saved numbers have gaps; saved 1, 2 and 5 give 6 next.
        state.routeCounter = maxNumber;
        long[] ak = nbt.getLongArray("ak");
        int[] an = nbt.getIntArray("an");
        int maxArea = 0;
        for (int i = 0; i < ak.length && i < an.length; i++) {
            state.visitedAreas.put(ak[i], an[i]);
            maxArea = Math.max(maxArea, an[i]);
        }
        // Same rule as routes: the next new area takes the highest saved area number plus one.
        state.areaCounter = maxArea;
        CompoundTag anchorsNbt = nbt.getCompound("sa");
        for (String hex : anchorsNbt.getAllKeys()) {
            CompoundTag one = anchorsNbt.getCompound(hex);
            List<Long> positions = new ArrayList<>();
            for (long packed : one.getLongArray("p")) positions.add(packed);
            // A sign entry saved with no positions is dropped, so every loaded SignAnchors holds
            // at least one position, matching addSignAnchor.
            if (positions.isEmpty()) continue;
            // Keys were written with Long.toHexString, which gives the unsigned two's-complement
            // form, so negative edge keys only read back through parseUnsignedLong.
            state.signAnchors.put(Long.parseUnsignedLong(hex, 16),
                    new SignAnchors(one.getString("a"), one.getString("b"), positions));
        }
        CompoundTag cityMarksNbt = nbt.getCompound("addonCityMarks");
        for (String modId : cityMarksNbt.getAllKeys()) {
            CompoundTag one = cityMarksNbt.getCompound(modId);
            long[] cck = one.getLongArray("cck");
            long[] ccp = one.getLongArray("ccp");
            HashMap<Long, Long> owned = state.addonCityMarks.computeIfAbsent(modId, id -> new HashMap<>());
            for (int i = 0; i < cck.length && i < ccp.length; i++) owned.put(cck[i], ccp[i]);
        }
        // Older saves kept gym marks under top-level keys; load them into the cobblemon_nuzlocke marks
        // without overwriting marks already present.
        HashMap<Long, Long> legacyGyms = state.addonCityMarks.computeIfAbsent("cobblemon_nuzlocke", id -> new HashMap<>());
        long[] gymc = nbt.getLongArray("gymc");
        long[] gymp = nbt.getLongArray("gymp");
        for (int i = 0; i < gymc.length && i < gymp.length; i++) legacyGyms.putIfAbsent(gymc[i], gymp[i]);
        // Entries under "gym" carry no separate mark position, so the city's own packed position
        // stands in for the mark.
        for (long city : nbt.getLongArray("gym")) legacyGyms.putIfAbsent(city, city);
        CompoundTag namesNbt = nbt.getCompound("townNames");
        for (String hex : namesNbt.getAllKeys()) {
            String name = namesNbt.getString(hex);
            // Empty names are skipped, since putTownName never stores them.
            if (!name.isEmpty()) state.townNames.put(Long.parseUnsignedLong(hex, 16), name);
        }
        CompoundTag keepOutNbt = nbt.getCompound("keepOuts");
        for (String modId : keepOutNbt.getAllKeys()) {
            CompoundTag one = keepOutNbt.getCompound(modId);
            long[] kop = one.getLongArray("kop");
            int[] kor = one.getIntArray("kor");
            LinkedHashMap<Long, Integer> owned = state.keepOuts.computeIfAbsent(modId, id -> new LinkedHashMap<>());
            for (int i = 0; i < kop.length && i < kor.length; i++) owned.put(kop[i], kor[i]);
        }
        CompoundTag slotsNbt = nbt.getCompound("addonSlots");
        for (String modId : slotsNbt.getAllKeys()) {
            CompoundTag one = slotsNbt.getCompound(modId);
            long[] trk = one.getLongArray("trk");
            long[] trm = one.getLongArray("trm");
            HashMap<Long, Long> owned = state.addonSlots.computeIfAbsent(modId, id -> new HashMap<>());
            for (int i = 0; i < trk.length && i < trm.length; i++) owned.put(trk[i], trm[i]);
        }
        // Older saves kept slots flat under top-level keys; merge them into the cobblemon_nuzlocke slots.
        long[] legacyKeys = nbt.getLongArray("trk");
        long[] legacyMasks = nbt.getLongArray("trm");
        // The merge ORs old masks into any per-add-on mask loaded above, so bits set in either
        // layout survive.
        if (legacyKeys.length > 0) {
            HashMap<Long, Long> owned = state.addonSlots.computeIfAbsent("cobblemon_nuzlocke", id -> new HashMap<>());
            for (int i = 0; i < legacyKeys.length && i < legacyMasks.length; i++) {
                owned.merge(legacyKeys[i], legacyMasks[i], (a, b) -> a | b);
            }
        }
        return state;
    }
}
