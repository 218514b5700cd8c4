package com.callaria.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's road ledger: the known cities, their names, and the routes between them.
 *
 * <p>Edges are keyed by both cities' {@link BlockPos#asLong() packed} coordinates,
 * smaller first, so an edge has exactly one key whichever way it is looked at;
 * {@link #progress} holds the furthest frontier reached by a walk on each unfinished edge.
 */
public class RouteData extends SavedData {
    /** Saved-data key; stored as {@code routes_routes.dat}. */
    public static final String KEY = "routes_routes";

    /**
     * Packed coordinates of every known city; an edge key is only meaningful while both of its
     * endpoints are in this set.
     */
    private final Set<Long> cities = new HashSet<>();
    /** Cities whose seeding has already run, so it happens once per city. */
    private final Set<Long> seeded = new HashSet<>();
    /**
     * Keyed by packed coordinate; a missing entry reads back as "Town" through nameOf.
     */
    private final Map<Long, String> names = new HashMap<>();
    /** Cities whose name is a real one rather than a placeholder. */
    private final Set<Long> realNamed = new HashSet<>();

    /**
     * Edge keys from edgeKey, for example "-5_12", with the smaller packed value first. An edge is
     * never both here and in progress, because markCompleted drops its progress.
     */
    private final Set<String> completed = new HashSet<>();
    /**
     * Edge key to the packed frontier position. Walk keys never appear here; only routeNames mixes
     * edge keys with walk keys.
     */
    private final Map<String, Long> progress = new HashMap<>();

    /** Route names keyed by edge key or walk key, in minting order. */
    private final Map<String, String> routeNames = new LinkedHashMap<>();
    /** Counter behind generated route names ({@code "Route 3: Wilds"}). */
    private int nextRouteNumber = 0;

    /**
     * The counter is pre-incremented, so a fresh ledger mints "Route 1" first. A blank or null
     * descriptor becomes "Wilds" and anything else is trimmed, so " Hills " gives "Route 1:
     * Hills".
     */
    private String nextRouteName(String descriptor) {
        int n = ++nextRouteNumber;
        String desc = (descriptor == null || descriptor.isBlank()) ? "Wilds" : descriptor.trim();
        return "Route " + n + ": " + desc;
    }

    /** Rewrite a stored route name's descriptor suffix to the given one, keeping the
     *  generated number. Only names of the form "Route N: .." are rewritten; anything
     *  else, or a blank descriptor, passes through unchanged. */
    private static String restampDescriptor(String name, String descriptor) {
        // A blank descriptor counts as none, so the stored name is kept as it is rather than
        // losing its suffix.
        String desc = (descriptor == null || descriptor.isBlank()) ? null : descriptor.trim();
        if (desc == null || name == null) return name;
        int colon = name.indexOf(':');
        int n = -1;
        // The number must sit between "Route " (six characters) and the first colon. For "Route
        // 12: Wilds" the colon is at 8, so "12" is parsed and the result is "Route 12: " plus the
        // new descriptor.
        if (name.startsWith("Route ") && colon > 6) {
            try {
                n = Integer.parseInt(name.substring(6, colon).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // A name that does not parse keeps its old text, descriptor included.
        return n >= 0 ? "Route " + n + ": " + desc : name;
    }
    /** One-shot latch: {@code true} once the spawn has been relocated. */
    private boolean spawnRelocated = false;
    /** Whether the spawn waystone has been placed. */
    private boolean spawnWaystonePlaced = false;
    /** Whether the spawn area has been pre-generated for this world. */
    private boolean spawnPregenerated = false;

    /** Named areas: canonical area coordinate → name such as "A3-Wilds". */
    private final Map<Long, String> areaNames = new LinkedHashMap<>();
    /** Counter behind generated area names ("A12-Wilds"). */
    private int nextAreaNumber = 0;

    /** The area's name if one has been assigned, else null. */
    public String areaName(long canonical) {
        return areaNames.get(canonical);
    }

    /** The area's name, minted on first ask from the flavor ("Wilds" if blank), stable after. */
    public String getOrAssignAreaName(long canonical, String flavor) {
        String existing = areaNames.get(canonical);
        if (existing != null) return existing;
        // Area numbers come from their own counter, independent of route numbers, so "A1-Wilds"
        // and "Route 1: Wilds" can coexist.
        String name = "A" + (++nextAreaNumber) + "-" + (flavor == null || flavor.isBlank() ? "Wilds" : flavor.trim());
        areaNames.put(canonical, name);
        setDirty();
        return name;
    }

    /** Bumped when cities are added or removed and when routes are completed or named. */
    private int revision = 1;

    public static SavedData.Factory<RouteData> type() {
        // A missing file builds an empty ledger through the no-arg constructor, and a stored one
        // goes through fromNbt.
        return new SavedData.Factory<>(RouteData::new, RouteData::fromNbt, null);
    }

    public static RouteData get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(type(), KEY);
    }

    public int revision() {
        return revision;
    }

    public boolean addCity(BlockPos center, String name) {
        // Only a newly added city takes the name or bumps the revision, so re-adding an existing
        // city never renames it.
        boolean added = cities.add(center.asLong());
        if (added) {
            if (name != null) names.put(center.asLong(), name);
            revision++;
            setDirty();
        }
        return added;
    }

    /** Delist a city. Its edges and progress go with it.
     *  Returns the number of completed edges removed, or -1 if it was not a city. */
    public int removeCity(BlockPos city) {
        long packed = city.asLong();
        if (!cities.remove(packed)) return -1;
        names.remove(packed);
        realNamed.remove(packed);
        // A delisted city may be seeded again.
        seeded.remove(packed);
        // Edge keys hold the packed values as decimal text, so matching compares against the same
        // decimal form.
        String token = Long.toString(packed);
        int before = completed.size();
        // Only completed edges are counted in the return value. Progress entries are dropped as
        // well but are not counted.
        completed.removeIf(key -> touches(key, token));
        int removed = before - completed.size();
        progress.keySet().removeIf(key -> touches(key, token));
        routeNames.keySet().removeIf(key -> touches(key, token));
        revision++;
        setDirty();
        return removed;
    }

    /** Whether an edge key (two packed coordinates, underscore-joined) names the token. */
    private static boolean touches(String edgeKey, String packedToken) {
        int sep = edgeKey.indexOf('_');
        // A key with no underscore, or one starting with it, names no endpoint and never matches.
        if (sep <= 0) return false;
        return edgeKey.substring(0, sep).equals(packedToken)
                || edgeKey.substring(sep + 1).equals(packedToken);
    }

    public List<BlockPos> cities() {
        List<BlockPos> out = new ArrayList<>(cities.size());
        for (long packed : cities) out.add(BlockPos.of(packed));
        return out;
    }

    public int cityCount() {
        return cities.size();
    }

    /** The city's name; {@code "Town"} until it has been named. */
    public String nameOf(BlockPos city) {
        // Ask hasRealName to tell a stored placeholder apart from a real name; both read the same
        // here.
        return names.getOrDefault(city.asLong(), "Town");
    }

    /** Rename a known city; unknown cities and null names are ignored. */
    public void nameCity(BlockPos city, String name) {
        // Writing the same name again is skipped so the ledger is not marked dirty for nothing.
        // Renaming does not bump the revision.
        if (name != null && cities.contains(city.asLong())
                && !name.equals(names.get(city.asLong()))) {
            names.put(city.asLong(), name);
            setDirty();
        }
    }

    /** Record that the city now carries its real name rather than a placeholder. */
    public void markRealName(BlockPos city) {
        if (realNamed.add(city.asLong())) setDirty();
    }

    /** Has this city been given its real name? */
    public boolean hasRealName(BlockPos city) {
        return realNamed.contains(city.asLong());
    }

    public boolean isCompleted(BlockPos a, BlockPos b) {
        return completed.contains(edgeKey(a, b));
    }

    /** Every completed edge as its two endpoints' packed coordinates. */
    public List<long[]> completedEdgePairs() {
        List<long[]> pairs = new ArrayList<>(completed.size());
        for (String key : completed) {
            int sep = key.indexOf('_');
            // Keys that do not split into two decimal longs are skipped rather than failing the
            // whole listing.
            if (sep <= 0) continue;
            try {
                pairs.add(new long[]{
                        Long.parseLong(key.substring(0, sep)),
                        Long.parseLong(key.substring(sep + 1))
                });
            } catch (NumberFormatException ignored) {
            }
        }
        return pairs;
    }

    public void markCompleted(BlockPos a, BlockPos b) {
        // Completing an edge removes its frontier, since a finished edge has no walk left to
        // resume.
        completed.add(edgeKey(a, b));
        progress.remove(edgeKey(a, b));
        revision++;
        setDirty();
    }

    /** The furthest placed waypoint a walk on this edge has reached, if any. */
    public BlockPos frontier(BlockPos a, BlockPos b) {
        Long stored = progress.get(edgeKey(a, b));
        return stored == null ? null : BlockPos.of(stored);
    }

    public void setFrontier(BlockPos a, BlockPos b, BlockPos frontier) {
        // Unlike markCompleted, this does not bump the revision; only the saved state changes.
        progress.put(edgeKey(a, b), frontier.asLong());
        setDirty();
    }

    /** The route's name, if one has been minted. */
    public String routeName(BlockPos a, BlockPos b) {
        return routeNames.get(edgeKey(a, b));
    }

    /** The route's name by edge key, if minted. */
    public String routeNameByKey(String edgeKey) {
        return routeNames.get(edgeKey);
    }

    /** An edge's route name, minted on first ask from the descriptor, stable after. */
    public String getOrAssignRouteName(BlockPos a, BlockPos b, String descriptor) {
        String key = edgeKey(a, b);
        String existing = routeNames.get(key);
        if (existing != null) return existing;
        String name = nextRouteName(descriptor);
        routeNames.put(key, name);
        revision++;
        setDirty();
        return name;
    }

    /** Move a walk's {@linkplain #nameWalk generated name} onto the edge between a and b,
     *  re-stamping the descriptor but keeping the number. Without a walk name, the edge
     *  gets its own name as by {@link #getOrAssignRouteName}. */
    public String adoptWalkName(String walkKey, BlockPos a, BlockPos b, String descriptor) {
        // The walk key is removed before anything else, so the name ends up filed under the edge
        // key only, never under both keys.
        String existing = routeNames.remove(walkKey);
        // No walk name: the edge keeps any name it already has, or mints a fresh number.
        if (existing == null) return getOrAssignRouteName(a, b, descriptor);
        existing = restampDescriptor(existing, descriptor);
        // An existing edge name is overwritten by the walk's name.
        routeNames.put(edgeKey(a, b), existing);
        revision++;
        setDirty();
        return existing;
    }

    /** Drop a walk's generated name. The route counter is not rolled back. */
    public void removeWalkName(String walkKey) {
        // The number stays used, so later names never reuse it.
        if (routeNames.remove(walkKey) != null) {
            revision++;
            setDirty();
        }
    }

    /** A walk's name keyed by its walk key, minted on first ask: {@code "Route N: descriptor"}. */
    public String nameWalk(String walkKey, String descriptor) {
        String existing = routeNames.get(walkKey);
        if (existing != null) return existing;
        String name = nextRouteName(descriptor);
        routeNames.put(walkKey, name);
        revision++;
        setDirty();
        return name;
    }

    /** A completed route's endpoints and name. */
    public record NamedRoute(BlockPos a, BlockPos b, String name) {}

    public List<NamedRoute> completedNamedRoutes() {
        List<NamedRoute> routes = new ArrayList<>();
        for (var entry : routeNames.entrySet()) {
            String key = entry.getKey();
            // Walk keys and in-progress edges are skipped; only names whose key is a completed
            // edge are returned.
            if (!completed.contains(key)) continue;
            int sep = key.indexOf('_');
            if (sep <= 0) continue;
            try {
                routes.add(new NamedRoute(
                        BlockPos.of(Long.parseLong(key.substring(0, sep))),
                        BlockPos.of(Long.parseLong(key.substring(sep + 1))),
                        entry.getValue()
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return routes;
    }

    /** Readable lines for every named edge — {@code "Route 2: Wilds: Town ↔ Town"},
     *  with {@code (in progress)} for edges not yet completed. */
    public List<String> describeRoutes() {
        List<String> out = new ArrayList<>(routeNames.size());
        for (var entry : routeNames.entrySet()) {
            String key = entry.getKey();
            int sep = key.indexOf('_');
            // Walk-key entries have no underscore-split endpoints and are left out of the listing.
            if (sep <= 0) continue;
            try {
                BlockPos a = BlockPos.of(Long.parseLong(key.substring(0, sep)));
                BlockPos b = BlockPos.of(Long.parseLong(key.substring(sep + 1)));
                out.add(entry.getValue() + ": " + nameOf(a) + " ↔ " + nameOf(b)
                        + (completed.contains(key) ? "" : " (in progress)"));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Active walks, keyed by walk key; value is
     * {@code [aPacked, bearingBits, frontierPacked, length]}.
     */
    private final Map<String, long[]> walks = new LinkedHashMap<>();

    public Map<String, long[]> walks() {
        // Returns an unmodifiable snapshot. The long arrays inside are the stored ones, not
        // copies.
        return Map.copyOf(walks);
    }

    public void putWalk(String key, long aPacked, double bearing, long frontierPacked, int length) {
        // The bearing is stored as its raw double bits so the whole walk fits one long array; read
        // it back with Double.longBitsToDouble.
        walks.put(key, new long[]{aPacked, Double.doubleToLongBits(bearing), frontierPacked, length});
        setDirty();
    }

    public void removeWalk(String key) {
        if (walks.remove(key) != null) setDirty();
    }

    /** How many completed routes end at this node. */
    public int connectionsOf(BlockPos node) {
        long packed = node.asLong();
        int count = 0;
        // Re-parses every completed key on each call, so the cost grows with the number of
        // completed routes.
        for (long[] pair : completedEdgePairs()) {
            if (pair[0] == packed || pair[1] == packed) count++;
        }
        return count;
    }

    /** Every edge currently mid-walk, as its two endpoints' packed coordinates. */
    public List<long[]> progressEdges() {
        List<long[]> edges = new ArrayList<>(progress.size());
        for (String key : progress.keySet()) {
            int sep = key.indexOf('_');
            if (sep <= 0) continue;
            try {
                edges.add(new long[]{
                        Long.parseLong(key.substring(0, sep)),
                        Long.parseLong(key.substring(sep + 1))
                });
            } catch (NumberFormatException ignored) {
            }
        }
        return edges;
    }

    public boolean isSeeded(BlockPos city) {
        return seeded.contains(city.asLong());
    }

    public void markSeeded(BlockPos city) {
        if (seeded.add(city.asLong())) setDirty();
    }

    /** Clear every edge's walked state, route names, walks and seeding marks.
     *  The cities stay. */
    public void resetRoads() {
        completed.clear();
        progress.clear();
        routeNames.clear();
        // Seeding may run again for every city.
        seeded.clear();
        walks.clear();
        // Cities, names, area names and the spawn latches are kept; only road state is cleared.
        nextRouteNumber = 0;
        revision++;
        setDirty();
    }

    /** Has the spawn relocation already happened? (restart-safe latch) */
    public boolean spawnRelocated() {
        return spawnRelocated;
    }

    /** Mark the spawn relocation done. */
    public void setSpawnRelocated() {
        spawnRelocated = true;
        setDirty();
    }

    /** Has a waystone been placed at the new spawn? */
    public boolean spawnWaystonePlaced() {
        return spawnWaystonePlaced;
    }

    public void setSpawnWaystonePlaced() {
        spawnWaystonePlaced = true;
        setDirty();
    }

    /** Has the spawn area already been pre-generated for this world? */
    public boolean spawnPregenerated() {
        return spawnPregenerated;
    }

    public void setSpawnPregenerated() {
        spawnPregenerated = true;
        setDirty();
    }

    public static String edgeKey(BlockPos a, BlockPos b) {
        long la = a.asLong();
        long lb = b.asLong();
        // Ordering by packed value makes edgeKey(a, b) equal edgeKey(b, a). Identical endpoints
        // give a key like "7_7".
        return Math.min(la, lb) + "_" + Math.max(la, lb);
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
        nbt.putLongArray("cities", cities.stream().mapToLong(Long::longValue).toArray());
        nbt.putLongArray("seeded", seeded.stream().mapToLong(Long::longValue).toArray());
        CompoundTag namesNbt = new CompoundTag();
        for (var e : names.entrySet()) namesNbt.putString(Long.toString(e.getKey()), e.getValue());
        nbt.put("names", namesNbt);
        CompoundTag routeNamesNbt = new CompoundTag();
        for (var e : routeNames.entrySet()) routeNamesNbt.putString(e.getKey(), e.getValue());
        nbt.put("routeNames", routeNamesNbt);
        nbt.putInt("nextRouteNumber", nextRouteNumber);
        nbt.putLongArray("realNamed", realNamed.stream().mapToLong(Long::longValue).toArray());
        CompoundTag completedNbt = new CompoundTag();
        // A completed set is stored as a compound of true flags; only the keys matter when it is
        // read back.
        for (String key : completed) completedNbt.putBoolean(key, true);
        nbt.put("completed", completedNbt);
        CompoundTag progressNbt = new CompoundTag();
        for (var e : progress.entrySet()) progressNbt.putLong(e.getKey(), e.getValue());
        nbt.put("progress", progressNbt);
        nbt.putBoolean("spawnRelocated", spawnRelocated);
        nbt.putBoolean("spawnWaystonePlaced", spawnWaystonePlaced);
        nbt.putBoolean("spawnPregenerated", spawnPregenerated);
        CompoundTag walksNbt = new CompoundTag();
        for (var entry : walks.entrySet()) {
            // Each walk keeps its four-long layout: start, bearing bits, frontier and length.
            walksNbt.putLongArray(entry.getKey(), entry.getValue());
        }
        nbt.put("walks", walksNbt);
        CompoundTag areaNamesNbt = new CompoundTag();
        for (var e : areaNames.entrySet()) areaNamesNbt.putString(Long.toString(e.getKey()), e.getValue());
        nbt.put("areaNames", areaNamesNbt);
        nbt.putInt("nextAreaNumber", nextAreaNumber);
        return nbt;
    }

    public static RouteData fromNbt(CompoundTag nbt, HolderLookup.Provider lookup) {
        RouteData data = new RouteData();
        for (long packed : nbt.getLongArray("cities")) data.cities.add(packed);
        for (long packed : nbt.getLongArray("seeded")) data.seeded.add(packed);
        CompoundTag namesNbt = nbt.getCompound("names");
        for (String key : namesNbt.getAllKeys()) {
            data.names.put(Long.parseLong(key), namesNbt.getString(key));
        }
        CompoundTag routeNamesNbt = nbt.getCompound("routeNames");
        for (String key : routeNamesNbt.getAllKeys()) {
            data.routeNames.put(key, routeNamesNbt.getString(key));
        }
        // An absent tag reads as 0, so the next route minted after such a load is "Route 1".
        data.nextRouteNumber = nbt.getInt("nextRouteNumber");
        for (long packed : nbt.getLongArray("realNamed")) data.realNamed.add(packed);
        CompoundTag completedNbt = nbt.getCompound("completed");
        for (String key : completedNbt.getAllKeys()) data.completed.add(key);
        CompoundTag progressNbt = nbt.getCompound("progress");
        for (String key : progressNbt.getAllKeys()) {
            data.progress.put(key, progressNbt.getLong(key));
        }
        data.spawnRelocated = nbt.getBoolean("spawnRelocated");
        data.spawnWaystonePlaced = nbt.getBoolean("spawnWaystonePlaced");
        data.spawnPregenerated = nbt.getBoolean("spawnPregenerated");
        CompoundTag walksNbt = nbt.getCompound("walks");
        for (String key : walksNbt.getAllKeys()) {
            long[] walk = walksNbt.getLongArray(key);
            // Walk arrays of any other length are dropped on load rather than stored in a shape
            // readers do not expect.
            if (walk.length == 4) data.walks.put(key, walk);
        }
        CompoundTag areaNamesNbt = nbt.getCompound("areaNames");
        for (String key : areaNamesNbt.getAllKeys()) {
            try {
                // Area keys that are not decimal longs are skipped. City name keys are parsed
                // without a guard, so a bad one fails the whole load.
                data.areaNames.put(Long.parseLong(key), areaNamesNbt.getString(key));
            } catch (NumberFormatException ignored) {
            }
        }
        data.nextAreaNumber = nbt.getInt("nextAreaNumber");
        return data;
    }
}
