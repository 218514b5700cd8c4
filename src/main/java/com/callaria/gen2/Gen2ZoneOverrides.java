package com.callaria.gen2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world saved data holding the hand-authored chunk overlay that is stamped over the
 * generator's paint. Its three maps share one key set: a chunk only has an owner or zone name
 * while it has a kind.
 */
public class Gen2ZoneOverrides extends SavedData {

    public static final String KEY = "routes_gen2_overrides";

    /**
     * Stored as an authored kind, this blanks a chunk. resolve turns it into null even where the
     * paint has something.
     */
    public static final byte KIND_NONE = -1;

    /** What a chunk holds: its kind, its author, and its zone name (null when not on a zone). */
    public record Entry(byte kind, String owner, String zone) {}

    /** One named zone for the listing: what it is, how big, who owns it, and its centre chunk. */
    public record ZoneInfo(String name, byte kind, int chunks, String owner, long centre) {}

    /** The outcome of a region write: how many chunks were written, refused, left alone (already right), and refusals per holder. */
    public record RegionResult(int written, int refused, int unchanged, Map<String, Integer> refusedByZone) {}

    public enum Outcome { WRITTEN, REFUSED, UNCHANGED }
    public record Result(Outcome outcome, Entry previous) {}

    /** chunk (ChunkPos.asLong) -> kind (or KIND_NONE). */
    private final LinkedHashMap<Long, Byte> kinds = new LinkedHashMap<>();
    /** chunk -> name of whoever authored it (null = no recorded author). */
    private final LinkedHashMap<Long, String> owners = new LinkedHashMap<>();
    /** chunk -> zone name (absent = an individual chunk on no zone). A chunk's kind and owner live on the chunk, its zone only here. */
    private final LinkedHashMap<Long, String> zoneNames = new LinkedHashMap<>();
    /** Last Z-number handed out by {@link #nextZoneName()}. */
    private int zoneCounter;

    /**
     * The immutable view the chunk generator reads, rebuilt only when an override is authored or
     * removed, or the world is primed. {@link #version} tags which publication it is, so a reader
     * can cheaply notice that something derived from an older set has gone stale without comparing
     * the maps themselves.
     */
    public record Snapshot(Map<Long, Byte> kinds, int version) {
        /** True when no chunk is authored. */
        public boolean isEmpty() {
            return kinds.isEmpty();
        }
    }

    private static final Snapshot EMPTY = new Snapshot(Map.of(), 0);
    /**
     * Volatile so generator threads see a whole new Snapshot at once. Each Snapshot is never
     * changed after it is built; writers swap in a fresh one.
     */
    private static volatile Snapshot snapshot = EMPTY;
    /**
     * Only ever raised inside publish. The volatile write of snapshot right after it is what
     * carries the new number to readers.
     */
    private static int published;
    /** The world whose overrides the snapshot shows: the one last primed. */
    private static Gen2ZoneOverrides primed;

    /** The AUTHORED chunks only, as last published. */
    public static Snapshot snapshot() {
        return snapshot;
    }

    /** What a chunk is, with the AUTHORED chunks stamped OVER the given paint; an authored KIND_NONE reads as nothing. */
    public static Byte resolve(Map<Long, Byte> painted, long chunkPos) {
        // An authored entry wins outright, including an authored KIND_NONE, which hides any paint
        // underneath.
        Byte over = snapshot.kinds().get(chunkPos);
        if (over != null) return over == KIND_NONE ? null : over;
        return painted.get(chunkPos);
    }

    /** Publishes this world's authored chunks to the snapshot. */
    public static void prime(ServerLevel world) {
        primed = get(world);
        primed.publish();
    }

    /** Drops the published snapshot. */
    public static void clearSnapshot() {
        snapshot = EMPTY;
        primed = null;
    }

    private void publish() {
        // Another world's overrides are saved but not published, so they never replace the primed
        // world's snapshot.
        if (this != primed) return;
        // Map.copyOf takes an immutable copy, so later edits to kinds cannot leak into a Snapshot
        // readers already hold. The version is counted across every world this class has
        // published, not per world.
        snapshot = new Snapshot(Map.copyOf(kinds), ++published);
    }

    @SuppressWarnings("null")
    public static Gen2ZoneOverrides get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(type(), KEY);
    }

    private static SavedData.Factory<Gen2ZoneOverrides> type() {
        return new SavedData.Factory<>(Gen2ZoneOverrides::new, Gen2ZoneOverrides::fromNbt, null);
    }

    // --- the two reads of a chunk: the EFFECTIVE one, and the AUTHORED overlay alone ---

    /** What a chunk is TO THE PLAYER: the authored entry stamped over the map's paint, with its zone when it has one. */
    public Entry effective(Gen2MapState map, long chunkPos) {
        // The overlay is checked first. A painted chunk never carries an owner or zone, so both
        // come back null.
        Byte over = kinds.get(chunkPos);
        if (over != null) return new Entry(over, owners.get(chunkPos), zoneNames.get(chunkPos));
        Byte paint = map.chunks().get(chunkPos);
        return new Entry(paint == null ? KIND_NONE : paint, null, null);
    }

    /** The AUTHORED entry alone; null when nothing is authored on this chunk. */
    public Entry override(long chunkPos) {
        Byte over = kinds.get(chunkPos);
        return over == null ? null
                : new Entry(over, owners.get(chunkPos), zoneNames.get(chunkPos));
    }

    // --- writes: one shared rule per chunk ---

    /** Authors a chunk's kind and zone; an occupied chunk is refused unless {@code force} is set. */
    public Result set(Gen2MapState map, long chunkPos, byte kind, String owner, String zone, boolean force) {
        Result result = applyOne(map, chunkPos, kind, owner, zone, force);
        if (result.outcome() == Outcome.WRITTEN) commit(map);
        return result;
    }

    /** The shared write rule for one chunk: idempotent repeats are a no-op and never refused; any other write over an occupied chunk (authored or painted) is refused unless forced. */
    private Result applyOne(Gen2MapState map, long chunkPos, byte kind, String owner, String zone, boolean force) {
        Entry previous = effective(map, chunkPos);
        // Owner is not compared, so rewriting the same kind and zone under another author is
        // UNCHANGED and keeps the old owner. Writing KIND_NONE with no zone onto an empty chunk
        // also lands here.
        if (previous.kind() == kind && Objects.equals(previous.zone(), zone))
            return new Result(Outcome.UNCHANGED, previous);
        // Painted chunks count as occupied too, so painting over generator output needs force.
        if (previous.kind() != KIND_NONE && !force)
            return new Result(Outcome.REFUSED, previous);
        kinds.put(chunkPos, kind);
        owners.put(chunkPos, owner);
        // A null zone detaches the chunk from any zone it had, so it becomes an individual chunk.
        if (zone == null) zoneNames.remove(chunkPos);
        else zoneNames.put(chunkPos, zone);
        return new Result(Outcome.WRITTEN, previous);
    }

    /** A write landed: persist, refresh the read snapshot, and bump the map-state's revision. */
    private void commit(Gen2MapState map) {
        // The order here is persist, then hand the generator a new snapshot, then bump the map
        // revision so anything derived from the old revision can tell it is stale.
        setDirty();
        publish();
        map.bumpRevision();
    }

    /** Releases a chunk to the generator; with {@code force} a foreign owner is overridden. */
    public Result clear(Gen2MapState map, long chunkPos, String by, boolean force) {
        Result result = clearOne(map, chunkPos, by, force, null);
        if (result.outcome() == Outcome.WRITTEN) commit(map);
        return result;
    }

    /** The shared erase rule for one chunk: it must hold an authored entry, and — with a zone scope — exactly that zone, and — without force — by its own author. */
    private Result clearOne(Gen2MapState map, long chunkPos, String by, boolean force, String onlyZone) {
        Entry previous = override(chunkPos);
        if (previous == null)                            // nothing is stored against this chunk — not authored, but it may be painted
            return new Result(Outcome.UNCHANGED, effective(map, chunkPos));
        if (onlyZone != null && !onlyZone.equals(previous.zone()))
            return new Result(Outcome.UNCHANGED, previous);       // out of the scoped zone: not a refusal, just left alone
        // An entry with no recorded owner can be cleared by anyone. force also lets anyone clear
        // an entry owned by someone else.
        if (!force && previous.owner() != null && !previous.owner().equals(by))
            return new Result(Outcome.REFUSED, previous);
        kinds.remove(chunkPos);
        owners.remove(chunkPos);
        zoneNames.remove(chunkPos);
        return new Result(Outcome.WRITTEN, previous);
    }

    // --- writes over a whole area (one save, one tally) ---

    /** Paints an area: every chunk runs {@link #applyOne}'s rule, and ONE commit lands at the end. */
    public RegionResult setRegion(Gen2MapState map, Iterable<Long> chunks, byte kind, String owner, String zone, boolean force) {
        int written = 0, refused = 0, unchanged = 0;
        LinkedHashMap<String, Integer> byZone = new LinkedHashMap<>();
        for (long chunkPos : chunks) {
            Result one = applyOne(map, chunkPos, kind, owner, zone, force);
            switch (one.outcome()) {
                case WRITTEN -> written++;
                case UNCHANGED -> unchanged++;
                // Refusals are tallied by whatever held the chunk, keyed in the order they were
                // first met.
                case REFUSED -> { refused++; byZone.merge(describe(one.previous()), 1, Integer::sum); }
            }
        }
        // A single save and a single publish for the whole area. An area where nothing changed
        // publishes nothing.
        if (written > 0) commit(map);
        return new RegionResult(written, refused, unchanged, byZone);
    }

    /** Erases an area: every chunk runs {@link #clearOne}'s rule, and ONE commit lands at the end. */
    public RegionResult clearRegion(Gen2MapState map, Iterable<Long> chunks, String by, boolean force, String onlyZone) {
        int written = 0, refused = 0, unchanged = 0;
        LinkedHashMap<String, Integer> byZone = new LinkedHashMap<>();
        for (long chunkPos : chunks) {
            Result one = clearOne(map, chunkPos, by, force, onlyZone);
            switch (one.outcome()) {
                case WRITTEN -> written++;
                case UNCHANGED -> unchanged++;
                case REFUSED -> { refused++; byZone.merge(describe(one.previous()), 1, Integer::sum); }
            }
        }
        if (written > 0) commit(map);
        return new RegionResult(written, refused, unchanged, byZone);
    }

    // --- zones: named sets of overridden chunks ---

    /** Every chunk a zone owns, in authoring order. */
    public List<Long> chunksOf(String zone) {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, String> e : zoneNames.entrySet())
            if (e.getValue().equals(zone)) out.add(e.getKey());
        return out;
    }

    /** Re-labels a zone wholesale. A zero-chunk source or a taken target is refused with no write. */
    public boolean renameZone(String from, String to) {
        List<Long> owned = chunksOf(from);
        // A non-empty target is refused so that two zones can never merge by a rename. Renaming a
        // zone to its own name is refused as well.
        if (owned.isEmpty() || !chunksOf(to).isEmpty()) return false;
        // Only the names change. Kinds are untouched, so there is no publish and no revision bump;
        // only the saved data is marked dirty.
        for (long chunkPos : owned) zoneNames.put(chunkPos, to);
        setDirty();
        return true;
    }

    // --- zones: list, locate, name ---

    /** Every named zone with its chunk count, the kind and owner of its first chunk, and its centre, in one pass. */
    public List<ZoneInfo> zones() {
        LinkedHashMap<String, List<Long>> byName = new LinkedHashMap<>();
        LinkedHashMap<String, Byte> kindOf = new LinkedHashMap<>();
        LinkedHashMap<String, String> ownerOf = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : zoneNames.entrySet()) {
            String name = e.getValue();
            byName.computeIfAbsent(name, k -> new ArrayList<>()).add(e.getKey());
            // Every named chunk has a kind in normal use. The default only guards against the maps
            // drifting apart.
            kindOf.putIfAbsent(name, kinds.getOrDefault(e.getKey(), KIND_NONE)); // the overlay may hold less than the names do
            ownerOf.putIfAbsent(name, owners.get(e.getKey()));
        }
        List<ZoneInfo> out = new ArrayList<>(byName.size());
        for (Map.Entry<String, List<Long>> e : byName.entrySet())
            out.add(new ZoneInfo(e.getKey(), kindOf.get(e.getKey()), e.getValue().size(),
                    ownerOf.get(e.getKey()), centreOf(e.getValue())));
        return out;
    }

    /** The zone's own chunk nearest its centroid, so it always lands on the zone. Null for an unknown zone. */
    public Long centreOf(String zone) {
        List<Long> owned = chunksOf(zone);
        return owned.isEmpty() ? null : centreOf(owned);
    }

    /**
     * Picks a member chunk rather than the raw average, so a ring or L-shaped zone still yields a
     * chunk that belongs to it. For chunks at x = 0, 1 and 5 (z = 0), the average is x = 2, so
     * (1,0) is returned. On ties the chunk met first is kept, because the comparison is strict.
     */
    private static long centreOf(List<Long> owned) {
        long sumX = 0, sumZ = 0;
        for (long packed : owned) {
            sumX += ChunkPos.getX(packed);
            sumZ += ChunkPos.getZ(packed);
        }
        // The sums are longs, so adding many chunk coordinates cannot overflow before the
        // division.
        double avgX = (double) sumX / owned.size(), avgZ = (double) sumZ / owned.size();
        long best = owned.get(0);
        double bestSq = Double.MAX_VALUE;
        for (long packed : owned) {
            double dx = ChunkPos.getX(packed) - avgX, dz = ChunkPos.getZ(packed) - avgZ;
            double sq = dx * dx + dz * dz;
            if (sq < bestSq) { bestSq = sq; best = packed; }
        }
        return best;
    }

    /** The next free default name: Z1, Z2, … never a number already handed out or in use. */
    public String nextZoneName() {
        String name;
        do {
            // The counter only moves forward, so a number skipped because it was in use is never
            // offered again. The counter is saved so that numbering survives a restart.
            name = "Z" + ++zoneCounter;
        } while (!chunksOf(name).isEmpty());
        setDirty();
        return name;
    }

    /** What holds a refused chunk: the zone's name, the generator's own paint, or an unnamed authored chunk. */
    private static String describe(Entry entry) {
        if (entry.zone() != null) return entry.zone();
        // A null owner is taken to mean the generator's paint. An authored entry with no recorded
        // owner is also described that way.
        return entry.owner() == null ? "the generator's paint" : "an unnamed authored chunk";
    }

    public Map<Long, Byte> kinds() {
        // This is the live map, not a copy. Writing to it directly skips setDirty and publish.
        return kinds;
    }

    public int size() {
        return kinds.size();
    }

    public boolean isEmpty() {
        return kinds.isEmpty();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
        // The keys and kinds are stored as two arrays in the same order, so index i of "oc" pairs
        // with index i of "ok".
        long[] oc = new long[kinds.size()];
        byte[] ok = new byte[kinds.size()];
        int i = 0;
        for (Map.Entry<Long, Byte> e : kinds.entrySet()) {
            oc[i] = e.getKey();
            ok[i++] = e.getValue();
        }
        nbt.putLongArray("oc", oc);
        nbt.putByteArray("ok", ok);
        CompoundTag own = new CompoundTag();
        for (Map.Entry<Long, String> e : owners.entrySet()) {
            // Null values have no string form, so they are left out. Loading restores them as
            // absent.
            if (e.getValue() != null) own.putString(Long.toHexString(e.getKey()), e.getValue());
        }
        nbt.put("own", own);
        CompoundTag zn = new CompoundTag();     // hex keys, CompoundTag being a String map
        for (Map.Entry<Long, String> e : zoneNames.entrySet()) {
            if (e.getValue() != null) zn.putString(Long.toHexString(e.getKey()), e.getValue());
        }
        nbt.put("zn", zn);
        nbt.putInt("zc", zoneCounter);
        return nbt;
    }

    private static Gen2ZoneOverrides fromNbt(CompoundTag nbt, HolderLookup.Provider lookup) {
        Gen2ZoneOverrides state = new Gen2ZoneOverrides();
        long[] oc = nbt.getLongArray("oc");
        byte[] ok = nbt.getByteArray("ok");
        // If the two arrays differ in length, only the pairs up to the shorter one are read.
        for (int i = 0; i < oc.length && i < ok.length; i++) {
            state.kinds.put(oc[i], ok[i]);
        }
        CompoundTag own = nbt.getCompound("own");    // a missing tag reads as empty; keys with no kind recorded are dropped
        for (String hex : own.getAllKeys()) {
            try {
                // toHexString writes negative positions in their unsigned form, so they must be
                // parsed back as unsigned. A signed parse would reject them.
                long chunkPos = Long.parseUnsignedLong(hex, 16);
                if (state.kinds.containsKey(chunkPos)) state.owners.put(chunkPos, own.getString(hex));
            } catch (NumberFormatException malformed) {
                // a malformed key is skipped
            }
        }
        CompoundTag zn = nbt.getCompound("zn");
        for (String hex : zn.getAllKeys()) {
            try {
                long chunkPos = Long.parseUnsignedLong(hex, 16);
                // Names are kept only for chunks that have a kind, which restores the shared key
                // set.
                if (state.kinds.containsKey(chunkPos)) state.zoneNames.put(chunkPos, zn.getString(hex));
            } catch (NumberFormatException malformed) {
                // a malformed key is skipped
            }
        }
        // The counter is raised to the highest Z-number already in use, so a missing or low "zc"
        // cannot lead to a duplicate default name. For example, a zone named "Z12" lifts a saved 3
        // to 12, so the next default name is Z13.
        int saved = nbt.contains("zc") ? nbt.getInt("zc") : 0;
        for (String name : state.zoneNames.values()) {
            if (name.length() > 1 && name.charAt(0) == 'Z') {
                try {
                    saved = Math.max(saved, Integer.parseInt(name.substring(1)));
                } catch (NumberFormatException notAGeneratedName) {
                    // a hand-chosen name — nothing to learn from it.
                }
            }
        }
        state.zoneCounter = saved;
        return state;
    }
}
