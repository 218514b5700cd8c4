/*
 * Every 20 server ticks, while zone notifications are not off, each overworld player's chunk is
 * resolved to a zone key string, and an entry toast is sent when that key changes. When Gen 2 is
 * armed, the key comes from the chunk's kind in the Gen 2 map state: a city node, a road edge or a
 * painted area. Otherwise it comes from RouteData's cities, completed named routes and area
 * regions, through ZonePaint's hit test. Both paths share the per-player currentZone and
 * pendingZone maps, so a new key must be seen on two consecutive checks before it is committed and
 * announced. The area maps for both modes are cached in static fields and rebuilt only when their
 * inputs change; register must run once to hook the stop, quit and tick events.
 */
package com.callaria.route;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.gen2.Gen2Progress;
import com.callaria.network.RouteToastPayload;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Notifies players when they enter a zone: Gen 2 resolves a node, road edge or
 * area from the chunk's kind; otherwise the city/route/area zones come from RouteData.
 */
public final class RouteTracker {

    private RouteTracker() {}

    /**
     * With the two-sighting debounce, a zone change is announced between one and two intervals (20
     * to 40 ticks) after it happens.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Last committed zone key per player UUID; a freshly resolved key equal to it means nothing
     * changed.
     */
    private static final Map<UUID, String> currentZone = new ConcurrentHashMap<>();
    /** The zone a player is currently debouncing toward (must be seen on two consecutive checks before it counts). */
    private static final Map<UUID, String> pendingZone = new ConcurrentHashMap<>();
    /**
     * Cached RouteData region map, valid while regionsRevision equals data.revision(); -1 forces a
     * build on first use.
     */
    private static AreaRegions regions;
    private static int regionsRevision = -1;
    /**
     * Counts only ticks that pass the OFF check, so it does not advance while notifications are
     * disabled.
     */
    private static int tick;
    // Cached Gen 2 area map and the inputs it was built from.
    private static com.callaria.gen2.Gen2Areas gen2Areas;
    /**
     * The cache key for gen2Areas: the map is rebuilt when the chunk count or the
     * painted-overrides version differs from these.
     */
    private static int gen2AreasSize = -1;
    private static int gen2AreasOverridesVersion = -1;

    public static void register() {
        // Dropping all per-player state and caches means the next server start builds everything
        // from its own data.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            currentZone.clear();
            pendingZone.clear();
            regions = null;
            regionsRevision = -1;
            gen2Areas = null;
            gen2AreasSize = -1;
        });
        // A rejoining player starts with no current zone, so the zone they stand in is announced
        // again once it has been seen twice.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            currentZone.remove(player.getUUID());
            pendingZone.remove(player.getUUID());
        });
        TickEvent.SERVER_POST.register(RouteTracker::onTick);
        Routes.LOGGER.info("[Routes] Zone-entry notification tracker registered (painted-chunk driven).");
    }

    private static void onTick(MinecraftServer server) {
        if (Routes.cfg().zone_notification == RoutesConfig.ZoneNotification.OFF) return;
        if (++tick % CHECK_INTERVAL_TICKS != 0) return;
        // Only overworld players are scanned.
        ServerLevel world = server.overworld();
        // Nobody online: nothing to notify.
        List<ServerPlayer> players = world.players();
        if (players.isEmpty()) return;

        // Gen 2: node → road → area resolution below.
        if (Gen2Progress.gen2Armed()) {
            // Gen 2 mode replaces the RouteData path entirely for this check.
            for (ServerPlayer player : players) updateGen2(player, world);
            return;
        }

        // Nothing to notify without cities or completed routes.
        RouteData data = RouteData.get(world);
        List<BlockPos> cities = data.cities();
        List<RouteData.NamedRoute> routes = data.completedNamedRoutes();
        // With no cities and no completed routes, the whole scan is skipped for every player.
        if (cities.isEmpty() && routes.isEmpty()) return;

        for (ServerPlayer player : players) {
            update(player, data, cities, routes);
        }
    }

    /** Gen 2 zone entry: node chunk → city, road chunk → route, otherwise area. */
    private static void updateGen2(ServerPlayer player, ServerLevel world) {
        com.callaria.gen2.Gen2MapState st = com.callaria.gen2.Gen2MapState.get(world);
        ChunkPos chunkPos = player.chunkPosition();
        // A null kind, meaning the chunk has no resolved kind, falls through to the area branch
        // below.
        Byte kind = com.callaria.gen2.Gen2ZoneOverrides.resolve(st.chunks(), ChunkPos.asLong(chunkPos.x, chunkPos.z));
        String zone;
        ZonePaint.Category category = ZonePaint.Category.AREA;
        String title = null;
        String body = "";
        // KIND_CITY gives a city, smaller kinds give a road, and null or larger kinds give an
        // area.
        if (kind != null && kind == com.callaria.gen2.Gen2Map.KIND_CITY) {
            com.callaria.gen2.SettlementGraph.Node node = com.callaria.gen2.Gen2Waypoints
                    .nearestNode(world, player.getBlockX(), player.getBlockZ());
            // The key embeds the node coordinates, so walking from one city node's chunks into
            // another's counts as a zone change.
            zone = node == null ? "wild" : "g2city|" + node.x() + "," + node.z();
            category = ZonePaint.Category.CITY;
            if (node != null) title = com.callaria.gen2.Gen2Waypoints.cityNameAt(node.x(), node.z());
        } else if (kind != null && kind < com.callaria.gen2.Gen2Map.KIND_CITY) {
            com.callaria.gen2.SettlementGraph.Edge edge = nearestGen2Edge(world, player.getBlockX(), player.getBlockZ());
            zone = edge == null ? "wild" : "g2route|" + Long.toHexString(edge.key());
            category = ZonePaint.Category.ROUTE;
            if (edge != null) {
                long[] rec = st.visitedRoutes().get(edge.key());
                // The route number is the record's third element; a missing or short record gives
                // 0, leaving title null so the zone is committed but silent.
                int number = rec != null && rec.length > 2 ? (int) rec[2] : 0;
                if (number > 0) {
                    title = com.callaria.gen2.Gen2Names.route(number);
                    body = com.callaria.gen2.Gen2Waypoints.cityNameAt(edge.a().townX(), edge.a().townZ())
                            + " ↔ "
                            + com.callaria.gen2.Gen2Waypoints.cityNameAt(edge.b().townX(), edge.b().townZ());
                }
            }
        } else {
            com.callaria.gen2.Gen2ZoneOverrides.Snapshot painted = com.callaria.gen2.Gen2ZoneOverrides.snapshot();
            // The area map is rebuilt only when the chunk count or the overrides version has moved
            // since the last build.
            if (gen2Areas == null || gen2AreasSize != st.chunks().size()
                    || gen2AreasOverridesVersion != painted.version()) {
                gen2Areas = new com.callaria.gen2.Gen2Areas(st.chunks(), painted.kinds());
                gen2AreasSize = st.chunks().size();
                gen2AreasOverridesVersion = painted.version();
            }
            long area = gen2Areas.regionOf(chunkPos.x, chunkPos.z);
            if (area == com.callaria.gen2.Gen2Areas.WILD) {
                zone = "wild";
            } else {
                zone = "g2area|" + area;
                int number = 0;
                // A linear scan takes the number from the first visited chunk whose region matches
                // the player's, so its cost grows with the visited-area count on every check.
                for (var entry : st.visitedAreas().entrySet())
                    if (gen2Areas.regionOf(ChunkPos.getX(entry.getKey()), ChunkPos.getZ(entry.getKey())) == area) {
                        number = entry.getValue();
                        break;
                    }
                if (number > 0) {
                    title = com.callaria.gen2.Gen2Names.area(number);
                    body = "";
                }
            }
        }

        UUID id = player.getUUID();
        if (zone.equals(currentZone.get(id))) {
            pendingZone.remove(id);
            return;
        }
        // put returns the previous candidate: with A first resolved, put returns null or an older
        // key and the method waits; on the next check A is resolved again, put returns A, and A is
        // committed.
        if (!zone.equals(pendingZone.put(id, zone))) return;
        pendingZone.remove(id);
        currentZone.put(id, zone);
        // The zone is committed even when it has no title, so it is not re-checked for a toast
        // until the player leaves and returns.
        if (title != null && !title.isBlank()) send(player, category, title, body);
    }

    /**
     * The road a player is standing on: nearest edge by distance to its
     * segment among roads touching the player's chunk.
     */
    private static com.callaria.gen2.SettlementGraph.Edge nearestGen2Edge(ServerLevel world, int px, int pz) {
        com.callaria.gen2.SettlementGraph.Edge best = null;
        double bestSq = Double.MAX_VALUE;
        for (com.callaria.gen2.SettlementGraph.Edge edge : com.callaria.gen2.RoadNetwork
                .edgesTouching(world, px >> 4, pz >> 4)) {
            double ax = edge.a().x(), az = edge.a().z();
            double dx = edge.b().x() - ax, dz = edge.b().z() - az;
            double len2 = dx * dx + dz * dz;
            // t is the projection of the player onto segment a to b, clamped to [0,1]. For
            // a=(0,0), b=(10,0) and a player at (15,3), t=1.5 clamps to 1, giving the point (10,0)
            // and a squared distance of 34.
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1,
                    ((px - ax) * dx + (pz - az) * dz) / len2));
            double qx = ax + t * dx - px, qz = az + t * dz - pz;
            double sq = qx * qx + qz * qz;
            if (sq < bestSq) {
                bestSq = sq;
                best = edge;
            }
        }
        return best;
    }

    /**
     * Resolves the player's city/route/area zone key ({@code wild} as fallback)
     * and notifies once the new zone has held for two scans.
     */
    private static void update(ServerPlayer player, RouteData data, List<BlockPos> cities,
                               List<RouteData.NamedRoute> routes) {
        ChunkPos chunkPos = player.chunkPosition();
        ZonePaint.Hit hit = hitAt(cities, routes, chunkPos.x, chunkPos.z);
        String zone = switch (hit.category()) {
            case CITY -> {
                var c = cities.get(hit.index());
                // The "|named" suffix changes the key when a city gains a real name, so a player
                // already inside it goes through the debounce again and then gets the toast.
                yield "city|" + c.asLong() + (displayName(data, c) != null ? "|named" : "");
            }
            case ROUTE -> {
                RouteData.NamedRoute route = routes.get(hit.index());
                // Keyed by the route's endpoints through edgeKey, not by its list index, so a
                // reordered route list does not look like a zone change.
                yield "route|" + RouteData.edgeKey(route.a(), route.b());
            }
            case AREA -> {
                long r = regions(data, cities, routes).regionOf(chunkPos.x, chunkPos.z);
                // The wild is tracked as a zone of its own, so leaving an area for the wild and
                // coming back is announced again.
                yield r == AreaRegions.WILD ? "wild" : "area|" + r;
            }
        };

        UUID id = player.getUUID();
        if (zone.equals(currentZone.get(id))) {
            pendingZone.remove(id); // still in the zone we think they're in
            return;
        }
        if (!zone.equals(pendingZone.put(id, zone))) {
            return; // first sighting of the candidate — wait for one more scan
        }
        // Candidate held across two 20-tick scans: a brief pass-through is not announced.
        pendingZone.remove(id);
        currentZone.put(id, zone);
        notify(player, data, hit, zone, cities, routes);
    }

    /** Sends the entry toast for a newly entered zone; unnamed cities and the wild stay silent. */
    private static void notify(ServerPlayer player, RouteData data, ZonePaint.Hit hit, String zone,
                               List<BlockPos> cities, List<RouteData.NamedRoute> routes) {
        switch (hit.category()) {
            case CITY -> {
                String n = displayName(data, cities.get(hit.index()));
                if (n != null) send(player, ZonePaint.Category.CITY, n, "");
            }
            case ROUTE -> {
                RouteData.NamedRoute r = routes.get(hit.index());
                send(player, ZonePaint.Category.ROUTE, r.name(), data.nameOf(r.a()) + " ↔ " + data.nameOf(r.b()));
            }
            case AREA -> {
                // Only the wild reaches this branch without the "area|" prefix, and it stays
                // silent.
                if (!zone.startsWith("area|")) return;
                // Five characters skip the "area|" prefix and leave the canonical region id.
                long id = Long.parseLong(zone.substring(5));
                // The flavoured candidate name is computed on every entry and passed with the
                // region id to getOrAssignAreaName.
                send(player, ZonePaint.Category.AREA, data.getOrAssignAreaName(id, areaFlavor(player, id)), "");
            }
        }
    }

    public static AreaRegions regions(RouteData data, List<BlockPos> cities, List<RouteData.NamedRoute> routes) {
        // Any change in data.revision() rebuilds the regions from the lists passed in this call.
        if (regions == null || regionsRevision != data.revision()) {
            regions = new AreaRegions(cities, routes);
            regionsRevision = data.revision();
        }
        return regions;
    }

    /** Biome-flavoured area name seed: the biome's prefix plus a suffix picked by hashing the region's canonical chunk. */
    private static String areaFlavor(ServerPlayer player, long canonical) {
        // The prefix comes from the biome at the player's own block, not at the region's canonical
        // chunk.
        var biome = player.serverLevel().getBiome(player.blockPosition());
        String pathLower = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
        String prefix = biomePrefix(pathLower);
        final String[] suffixes = {"pine", "vale", "reach", "fen", "hollow", "moor", "field", "grove", "run", "rise", "flats", "wood"};
        // Multiplying by a fixed constant and folding the high bits into the low ones spreads
        // nearby ids across the suffix list.
        long h = canonical * -7046029254386353131L;
        h ^= (h >>> 31);                       // finalizer so adjacent chunk ids do not pick adjacent suffixes
        // floorMod keeps the index in 0..11 even when the hash is negative.
        int i = Math.floorMod(h, suffixes.length);
        // For example, a taiga prefix "Pine" meeting suffix "pine" moves on to "vale", giving
        // "Pinevale".
        if (prefix.equalsIgnoreCase(suffixes[i])) i = (i + 1) % suffixes.length; // avoid "Pinepine"
        return prefix + suffixes[i];
    }

    private static String biomePrefix(String path) {
        // The first match wins, so the order matters: "snowy_taiga" gives Frost, not Pine, and
        // "birch_forest" gives Birch before the Oak test is reached.
        if (path.contains("snow") || path.contains("frozen") || path.contains("ice")) return "Frost";
        if (path.contains("desert")) return "Dune";
        if (path.contains("badlands")) return "Rust";
        if (path.contains("jungle") || path.contains("bamboo")) return "Vine";
        if (path.contains("swamp") || path.contains("mangrove")) return "Moss";
        if (path.contains("ocean") || path.contains("beach") || path.contains("river")) return "Tide";
        if (path.contains("mushroom")) return "Spore";
        if (path.contains("cherry")) return "Bloom";
        if (path.contains("savanna")) return "Sun";
        if (path.contains("taiga")) return "Pine";
        if (path.contains("birch")) return "Birch";
        if (path.contains("dark_forest") || path.contains("gloom")) return "Gloom";
        if (path.contains("forest") || path.contains("grove")) return "Oak";
        if (path.contains("peak") || path.contains("hill") || path.contains("windswept") || path.contains("mountain") || path.contains("stony")) return "Crag";
        if (path.contains("plain") || path.contains("meadow") || path.contains("field")) return "Meadow";
        return "Wild";
    }

    private static void send(ServerPlayer player, ZonePaint.Category category, String title, String body) {
        // The category travels as its enum ordinal, so reordering ZonePaint.Category changes what
        // receivers decode.
        NetworkManager.sendToPlayer(player, new RouteToastPayload(category.ordinal(), title, body));
    }

    /** Returns null unless the city has a real name that is not blank or "Town". */
    private static String displayName(RouteData data, BlockPos city) {
        if (!data.hasRealName(city)) return null;
        String name = data.nameOf(city);
        // A city with a real name that is blank or exactly "Town" is still treated as unnamed, so
        // no toast is sent for it.
        return name == null || name.isBlank() || "Town".equals(name) ? null : name;
    }

    /** Adapter from block-level cities and routes into ZonePaint's chunk hit test. */
    public static ZonePaint.Hit hitAt(List<BlockPos> cities, List<RouteData.NamedRoute> routes, int chunkX, int chunkZ) {
        // ZonePaint works on parallel primitive arrays, rebuilt from the block positions on every
        // call; only X and Z are copied.
        int[] cx = new int[cities.size()], cz = new int[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            cx[i] = cities.get(i).getX();
            cz[i] = cities.get(i).getZ();
        }
        int[] ax = new int[routes.size()], az = new int[routes.size()], bx = new int[routes.size()], bz = new int[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            RouteData.NamedRoute r = routes.get(i);
            ax[i] = r.a().getX();
            az[i] = r.a().getZ();
            bx[i] = r.b().getX();
            bz[i] = r.b().getZ();
        }
        return ZonePaint.hitAt(chunkX, chunkZ, cx, cz, ax, az, bx, bz);
    }

    /**
     * Squared distance from p to segment a to b on the XZ plane only; Y is ignored.
     */
    public static double distToSegmentSq(BlockPos p, BlockPos a, BlockPos b) {
        double ax = a.getX(), az = a.getZ();
        double dx = b.getX() - ax, dz = b.getZ() - az;
        double lenSq = dx * dx + dz * dz;
        // Projection of p onto the segment, clamped to its ends.
        double t = lenSq <= 0 ? 0 : ((p.getX() - ax) * dx + (p.getZ() - az) * dz) / lenSq;
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * dx, cz = az + t * dz;
        return (p.getX() - cx) * (p.getX() - cx) + (p.getZ() - cz) * (p.getZ() - cz);
    }
}
