package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.network.WaypointDiscoveredPayload;
import com.callaria.route.RouteEvents;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Server owner of gen2 discovery: each server tick watches players and, when one steps into a new chunk,
 * reveals the city, route or enclosed area found there. Cities come from {@link SettlementGraph}, routes
 * from {@link RoadNetwork}, zone kinds from {@link Gen2ZoneOverrides}. Each fact is recorded in
 * {@link Gen2MapState} and every online player notified; {@link #onJoin} replays the known set to joiners.
 *
 * <p>Player-added waypoints are out of scope.
 */
public final class Gen2Waypoints {
    /** Last chunk seen per player. A changed chunk is the only thing that can reveal a waypoint. */
    private static final Map<UUID, Long> lastChunk = new HashMap<>();
    /** Players with a resolution already in flight, so the drawing lane isn't flooded per tick. */
    private static final Set<UUID> resolving = ConcurrentHashMap.newKeySet();

    /** The overworld, captured so {@link #cityNameAt} can answer without a level at hand. */
    private static volatile ServerLevel overworld;

    private Gen2Waypoints() {}

    /** Capture the overworld for {@link #cityNameAt}. */
    public static void setOverworld(ServerLevel world) {
        overworld = world;
    }

    /** Wire the server events: the watch tick, quit cleanup and join replay. */
    public static void register() {
        TickEvent.SERVER_POST.register(Gen2Waypoints::onTick);
        PlayerEvent.PLAYER_QUIT.register(player -> lastChunk.remove(player.getUUID()));
        PlayerEvent.PLAYER_JOIN.register(Gen2Waypoints::onJoin);
    }

    /** Drop per-session tracking. World facts live in the save and persist; this is session state only. */
    public static void clear() {
        lastChunk.clear();
        resolving.clear();
        overworld = null;
        cachedAreas = null;
        cachedAreasRevision = -1;
    }

    private static void onTick(MinecraftServer server) {
        if (!Gen2Progress.gen2Armed()) return; // gen2 not active
        ServerLevel world = server.overworld();
        for (ServerPlayer player : world.players()) {
            // Block coordinates shift right by 4 to give the chunk; the arithmetic shift keeps
            // negatives right, so block -1 lands in chunk -1, not 0.
            long chunk = ChunkPos.asLong(player.getBlockX() >> 4, player.getBlockZ() >> 4);
            Long prev = lastChunk.get(player.getUUID());
            // Unboxed compare of the stored Long against the primitive; a first sighting (null
            // prev) always falls through and is recorded.
            if (prev != null && prev == chunk) continue;
            // The chunk is recorded before any resolution starts, so a failed or skipped
            // resolution is not retried until the player leaves and re-enters this chunk.
            lastChunk.put(player.getUUID(), chunk);

            int chunkX = ChunkPos.getX(chunk);
            int chunkZ = ChunkPos.getZ(chunk);
            // The chunk's zone kind, with addon overrides applied; none means no city or road here.
            Byte kind = Gen2ZoneOverrides.resolve(Gen2MapState.get(world).chunks(), chunk);
            if (kind == null) {
                tryDiscoverArea(world, chunkX, chunkZ);
                continue;
            }
            // The add is the claim: only the first tick to add this player schedules work, and the
            // finally below releases it.
            if (!resolving.add(player.getUUID())) continue; // a resolution is already in flight

            // Kind 5 is a city; any other kind is resolved as a road.
            boolean city = kind == Gen2Map.KIND_CITY;
            UUID uuid = player.getUUID();
            // Resolution runs off the server thread; anything that writes map state or messages
            // players must hop back through server.execute.
            RouteWorkers.runAsync(RouteWorkers.Role.DRAWING, () -> {
                try {
                    if (city) resolveCity(server, world, chunkX, chunkZ);
                    else resolveRoute(server, world, chunkX, chunkZ);
                } catch (Exception e) {
                    Routes.LOGGER.warn("[Routes gen2] waypoint resolution failed at [{}, {}]: {}",
                            chunkX, chunkZ, e.toString());
                } finally {
                    // Removal keys on the captured uuid, not the player object, so it works even
                    // after the player has quit.
                    resolving.remove(uuid); // off-thread: the player may have gone
                }
            });
        }
    }

    /** Range for City enumeration. Wider than the trigger radius so the gate can chase clustered towns. */
    private static final int CITY_ENUM_RADIUS_CHUNKS = 13;

    /** Trigger radius squared, in blocks. A touched chunk enumerates the neighbourhood around it for its town. */
    private static final long CITY_MAX_DIST_SQ = 43264L;

    /** Find the nearest merged town node within {@link #CITY_MAX_DIST_SQ} of a block. */
    public static SettlementGraph.Node nearestNode(ServerLevel world, int blockX, int blockZ) {
        // Enumeration covers 13 chunks around the block, about 208 blocks, which matches the sqrt
        // of 43264 used as the cut-off below.
        List<SettlementScanner.Settlement> towns = SettlementScanner.enumerate(world,
                blockX >> 4, blockZ >> 4, CITY_ENUM_RADIUS_CHUNKS);
        SettlementGraph.Node best = null;
        // Starting at the limit instead of the maximum value makes the limit exclusive: a node
        // exactly 208 blocks away is not chosen.
        long bestSq = CITY_MAX_DIST_SQ;
        for (SettlementGraph.Node node : SettlementGraph.clusterNodes(towns)) {
            long dx = node.x() - blockX, dz = node.z() - blockZ;
            long sq = dx * dx + dz * dz;
            if (sq < bestSq) { bestSq = sq; best = node; }
        }
        return best;
    }

    /** A player touched a town chunk; discover it if they are near a real town node. Off-thread. */
    private static void resolveCity(MinecraftServer server, ServerLevel world, int chunkX, int chunkZ) {
        // Chunk centre in block coordinates: chunk 3 gives 3*16+8 = 56.
        int px = (chunkX << 4) + 8, pz = (chunkZ << 4) + 8;
        SettlementGraph.Node best = nearestNode(world, px, pz);
        if (best == null) return; // no town node nearby

        // The world's answer for this node, shared by every player who reaches it. The name is of the
        // *node*, so it is stable whichever spot of the town we stand on.
        final int x = best.x(), z = best.z();
        // Name and incident edges are computed off-thread; only the state write and broadcasts
        // below run on the server thread.
        final String name = Gen2Names.of(world.getSeed(), x, z);
        List<SettlementGraph.Edge> incident = incidentEdges(world, best);
        server.execute(() -> {
            Gen2MapState state = Gen2MapState.get(world);
            // visitCity reports whether this call is the first visit, so a city already known is
            // not broadcast again, but its routes and event still run.
            if (state.visitCity(pack(x, z))) {
                // A recorded waystone anchor takes precedence over the node position for where the
                // city waypoint sits.
                BlockPos anchor = state.waystoneAnchor(pack(x, z));
                if (anchor != null) broadcast(world, name, anchor.getX(), anchor.getY(), anchor.getZ(), CATEGORY_CITY);
                else broadcast(world, name, x, surfaceY(world, x, z), z, CATEGORY_CITY);
            }

            // Reaching a city also reveals, from this side, every route that ends at it.
            for (SettlementGraph.Edge e : incident) placeRouteEndpoint(world, state, best, e);
            RouteEvents.fireCityDiscovered(world, x, z);
        });
    }

    private static List<SettlementGraph.Edge> incidentEdges(ServerLevel world, SettlementGraph.Node city) {
        List<SettlementGraph.Edge> out = new ArrayList<>();
        for (SettlementGraph.Edge e : RoadNetwork.edgesTouching(world, city.x() >> 4, city.z() >> 4)) {
            // edgesTouching is keyed by the city's chunk and can return edges that only pass by;
            // only edges that end at this node are kept.
            if (e.a().equals(city) || e.b().equals(city)) out.add(e);
        }
        return out;
    }

    /** A player touched a road chunk. Find the nearest route edge and reveal it from its nearer end. Off-thread. */
    private static void resolveRoute(MinecraftServer server, ServerLevel world, int chunkX, int chunkZ) {
        // Chunk centre, in block coords.
        double px = (chunkX << 4) + 8;
        double pz = (chunkZ << 4) + 8;
        SettlementGraph.Edge best = null;
        double bestSq = Double.MAX_VALUE;
        for (SettlementGraph.Edge edge : RoadNetwork.edgesTouching(world, chunkX, chunkZ)) {
            double sq = distSqToEdge(edge, px, pz);
            if (sq < bestSq) { bestSq = sq; best = edge; }
        }
        if (best == null) return;

        // The edge endpoint nearest this chunk: the token is revealed at the settlement, not the
        // midpoint, so it already means "a road runs this way".
        double dax = best.a().x() - px, daz = best.a().z() - pz;
        double dbx = best.b().x() - px, dbz = best.b().z() - pz;
        // Ties go to endpoint a, so a chunk exactly midway always resolves to the same side.
        SettlementGraph.Node closest = dax * dax + daz * daz <= dbx * dbx + dbz * dbz ? best.a() : best.b();
        // An effectively-final copy of best for capture by the lambda below.
        SettlementGraph.Edge edge = best;
        server.execute(() -> {
            placeRouteEndpoint(world, Gen2MapState.get(world), closest, edge);

            // Tell Routes once the endpoint has been recorded.
            RouteEvents.fireRouteDiscovered(world, edge);
        });
    }

    private static void placeRouteEndpoint(ServerLevel world, Gen2MapState state, SettlementGraph.Node end, SettlementGraph.Edge edge) {
        boolean atA = edge.a().equals(end);
        // An end that belongs to neither side of the edge is ignored.
        if (!atA && !edge.b().equals(end)) return;
        SettlementGraph.Node other = atA ? edge.b() : edge.a();

        // One road is one thing whichever of its settlements is walked to first: key by the edge,
        // not by the side, so it never earns two numbers.
        long cityA = pack(edge.a().x(), edge.a().z());
        long cityB = pack(edge.b().x(), edge.b().z());
        // Side is 1 for endpoint a and 2 for endpoint b; these match the mask bits 1 and 2 read
        // back in onJoin.
        int number = state.visitRouteEndpoint(edge.key(), cityA, cityB, atA ? 1 : 2);
        // Signs are told on every visit, even when this side was already known.
        Gen2Signs.onRouteDiscovered(world, edge.key());
        // Zero or negative means no new number for this side, so nothing is broadcast.
        if (number <= 0) return; // already told from this side; never a second copy

        int[] mouth = mouthCell(world, end.x(), end.z(), other.x(), other.z());
        broadcast(world, Gen2Names.route(number), mouth[0], surfaceY(world, mouth[0], mouth[1]), mouth[1],
                CATEGORY_ROUTE);
    }

    /** Tell one joiner one side's route endpoint, without numbering it again. */
    private static void sendRouteEndpoint(ServerPlayer player, ServerLevel world, int number,
                                          int fromX, int fromZ, int toX, int toZ) {
        int[] mouth = mouthCell(world, fromX, fromZ, toX, toZ);
        NetworkManager.sendToPlayer(player, new WaypointDiscoveredPayload(Gen2Names.route(number),
                mouth[0], surfaceY(world, mouth[0], mouth[1]), mouth[1], false, CATEGORY_ROUTE));
    }

    /** Distance from a settlement, toward the other end, where the straight-line fallback puts a route token. */
    private static final int ROUTE_MOUTH_OFFSET = 32;

    /** Where a side's route token goes without a planned road: a fixed step along the straight line. */
    private static int[] routeMouth(int fromX, int fromZ, int toX, int toZ) {
        double dx = toX - fromX, dz = toZ - fromZ;
        double len = Math.hypot(dx, dz);
        // Endpoints under one block apart have no direction; the token stays on the settlement
        // instead of dividing by near zero.
        if (len < 1) return new int[] {fromX, fromZ};
        return new int[] {
                fromX + (int) Math.round(dx / len * ROUTE_MOUTH_OFFSET),
                fromZ + (int) Math.round(dz / len * ROUTE_MOUTH_OFFSET)
        };
    }

    /**
     * The road cell to place a side's route token on. A straight line between two settlements
     * can die in ocean or meet a cliff; the planned road from {@link RoutePlanner#cachedPlan} is known
     * to be road, so its end is used when a plan exists. Without one, it falls back to the straight line.
     */
    private static int[] mouthCell(ServerLevel world, int fromX, int fromZ, int toX, int toZ) {
        // The plan is looked up with a fresh edge oriented from this side; cachedPlan gets that
        // orientation exactly as built here.
        SettlementGraph.Edge edge = new SettlementGraph.Edge(
                new SettlementGraph.Node(fromX, fromZ), new SettlementGraph.Node(toX, toZ));
        RoutePlanner.Plan plan = RoutePlanner.cachedPlan(world, edge);
        if (plan == null || plan.failed() || plan.cells().length == 0) {
            return routeMouth(fromX, fromZ, toX, toZ);
        }
        // Use whichever end of the planned cells lies nearer this settlement.
        long[] cells = plan.cells();
        int fx = RoutePlanner.unpackX(cells[0]), fz = RoutePlanner.unpackZ(cells[0]);
        int lx = RoutePlanner.unpackX(cells[cells.length - 1]), lz = RoutePlanner.unpackZ(cells[cells.length - 1]);
        // Widened to long before squaring so distances over about 46341 blocks do not overflow
        // int.
        long df = (long) (fx - fromX) * (fx - fromX) + (long) (fz - fromZ) * (fz - fromZ);
        long dl = (long) (lx - fromX) * (lx - fromX) + (long) (lz - fromZ) * (lz - fromZ);
        return df <= dl ? new int[] {fx, fz} : new int[] {lx, lz};
    }

    /** Area regions built from the map state, rebuilt only when its revision changes. */
    private static Gen2Areas cachedAreas;
    private static int cachedAreasRevision = -1;

    private static Gen2Areas areasFor(Gen2MapState state) {
        // The revision, not just the chunk count: relabelling one chunk of a pocket changes which
        // barrier it seals without changing how many chunks there are, and the regions have to move with it.
        int revision = state.revision();
        // A revision of -1 never matches, so a cleared cache is always rebuilt.
        if (cachedAreas == null || cachedAreasRevision != revision) {
            // Regions combine mapped chunks with the current override kinds, but only a map-state
            // revision change triggers a rebuild.
            cachedAreas = new Gen2Areas(state.chunks(), Gen2ZoneOverrides.snapshot().kinds());
            cachedAreasRevision = revision;
        }
        return cachedAreas;
    }

    /** A walked chunk that neither a city nor a route claimed: reveal the enclosed area it lies in, if new. */
    private static void tryDiscoverArea(ServerLevel world, int chunkX, int chunkZ) {
        discoverAreaAt(world, chunkX, chunkZ);
    }

    /** @return whether this call revealed a new namable area. */
    private static boolean discoverAreaAt(ServerLevel world, int chunkX, int chunkZ) {
        Gen2MapState state = Gen2MapState.get(world);
        // Nothing mapped and no overrides: there is no area to be inside.
        if (state.chunks().isEmpty() && Gen2ZoneOverrides.snapshot().isEmpty()) return false;
        Gen2Areas areas = areasFor(state);
        long region = areas.regionOf(chunkX, chunkZ);
        // WILD is the sentinel regionOf returns for a chunk outside every region.
        if (region == Gen2Areas.WILD) return false; // not in a region
        // An area already discovered in this region is not announced again.
        for (long anchor : state.visitedAreas().keySet()) {
            if (areas.regionOf(ChunkPos.getX(anchor), ChunkPos.getZ(anchor)) == region) return false;
        }
        Long center = areas.pocketCenter(chunkX, chunkZ);
        if (center == null) return false; // no enclosed pocket here
        int number = state.visitArea(center);
        // Zero from visitArea means no new number was handed out, so nothing is announced.
        if (number == 0) return false;
        // The waypoint goes on the pocket's centre chunk, not the chunk the player stood in.
        int x = (ChunkPos.getX(center) << 4) + 8, z = (ChunkPos.getZ(center) << 4) + 8;
        int y = surfaceY(world, x, z);
        broadcast(world, Gen2Names.area(number), x, y, z, CATEGORY_AREA);
        return true;
    }

    /**
     * Try to discover enclosed areas in the four neighbours of each given chunk.
     *
     * @param written chunks that were just written
     * @return how many new areas were revealed
     */
    public static int discoverEnclosedNear(ServerLevel world, Iterable<Long> written) {
        if (!Gen2Progress.gen2Armed()) return 0;
        int found = 0;
        // Two chunks can share a neighbour; each is cheap, but there is no reason to pay it twice.
        Set<Long> asked = new HashSet<>();
        for (long chunk : written) {
            int cx = ChunkPos.getX(chunk), cz = ChunkPos.getZ(chunk);
            // Only the four edge neighbours are tried, never the written chunk itself or the
            // diagonals.
            for (long neighbour : new long[] {
                    ChunkPos.asLong(cx + 1, cz), ChunkPos.asLong(cx - 1, cz),
                    ChunkPos.asLong(cx, cz + 1), ChunkPos.asLong(cx, cz - 1)}) {
                // Set.add returns false for a neighbour already tried in this call.
                if (!asked.add(neighbour)) continue;
                if (discoverAreaAt(world, ChunkPos.getX(neighbour), ChunkPos.getZ(neighbour))) found++;
            }
        }
        return found;
    }

    /** Delivery categories on the wire, mirrors {@link WaypointDiscoveredPayload}. */
    private static final byte CATEGORY_CITY = 0;
    private static final byte CATEGORY_ROUTE = 1;
    private static final byte CATEGORY_AREA = 2;

    /**
     * Announce an addon zone to every online player at its centre chunk, under the zone's own name.
     * City zones (kind 5) arrive as cities, zones of kind -1 carry no waypoint, the rest use category 1.
     */
    public static void announceZone(ServerLevel world, Gen2ZoneOverrides.ZoneInfo zone) {
        byte category;
        // Kind 5 is the same city kind onTick tests for.
        if (zone.kind() == Gen2Map.KIND_CITY) category = CATEGORY_CITY;
        else if (zone.kind() == Gen2ZoneOverrides.KIND_NONE) return; // no waypoint, no word
        else category = CATEGORY_ROUTE;

        int x = (ChunkPos.getX(zone.centre()) << 4) + 8, z = (ChunkPos.getZ(zone.centre()) << 4) + 8;
        broadcast(world, zone.name(), x, surfaceY(world, x, z), z, category);
    }

    /** Announce a zone known only by name. */
    public static void announceZone(ServerLevel world, String name) {
        // First zone with a matching name wins; an unknown name announces nothing.
        for (Gen2ZoneOverrides.ZoneInfo zone : Gen2ZoneOverrides.get(world).zones()) {
            if (zone.name().equals(name)) {
                announceZone(world, zone);
                return;
            }
        }
    }

    /** Hand a fresh joiner every known waypoint, sent as not newly discovered. */
    private static void onJoin(ServerPlayer player) {
        if (!Gen2Progress.gen2Armed()) return;
        // Replay always reads the overworld, whatever dimension the joiner is in.
        ServerLevel world = player.getServer().overworld();
        Gen2MapState state = Gen2MapState.get(world);
        for (long cityKey : state.visitedCities()) {
            int x = unpackX(cityKey);
            int z = unpackZ(cityKey);
            BlockPos anchor = state.waystoneAnchor(cityKey);
            int wx = anchor == null ? x : anchor.getX();
            int wz = anchor == null ? z : anchor.getZ();
            int wy = anchor == null ? surfaceY(world, x, z) : anchor.getY();
            // Replayed payloads carry false for newly discovered, unlike broadcast, which sends
            // true.
            NetworkManager.sendToPlayer(player, new WaypointDiscoveredPayload(
                    Gen2Names.of(world.getSeed(), x, z), wx, wy, wz, false, CATEGORY_CITY));
        }
        for (Map.Entry<Long, long[]> e : state.visitedRoutes().entrySet()) {
            long[] v = e.getValue();
            // Each route entry holds packed endpoint a, packed endpoint b, the route number and
            // the side mask, in that order.
            int ax = unpackX(v[0]), az = unpackZ(v[0]);
            int bx = unpackX(v[1]), bz = unpackZ(v[1]);
            int number = (int) v[2];
            long mask = v[3];
            // Bit 1 is side a, bit 2 is side b; a route known from both sides is sent twice, once
            // from each end.
            if ((mask & 1) != 0) sendRouteEndpoint(player, world, number, ax, az, bx, bz);
            if ((mask & 2) != 0) sendRouteEndpoint(player, world, number, bx, bz, ax, az);
        }
        for (Map.Entry<Long, Integer> e : state.visitedAreas().entrySet()) {
            int x = (ChunkPos.getX(e.getKey()) << 4) + 8, z = (ChunkPos.getZ(e.getKey()) << 4) + 8;
            NetworkManager.sendToPlayer(player, new WaypointDiscoveredPayload(
                    Gen2Names.area(e.getValue()), x, surfaceY(world, x, z), z, false, CATEGORY_AREA));
        }

        // Addon zones under their own names; zones of kind -1 carry no waypoint.
        for (Gen2ZoneOverrides.ZoneInfo zone : Gen2ZoneOverrides.get(world).zones()) {
            if (zone.kind() == Gen2ZoneOverrides.KIND_NONE) continue; // no waypoint
            int x = (ChunkPos.getX(zone.centre()) << 4) + 8, z = (ChunkPos.getZ(zone.centre()) << 4) + 8;
            NetworkManager.sendToPlayer(player, new WaypointDiscoveredPayload(
                    zone.name(), x, surfaceY(world, x, z), z, false,
                    zone.kind() == Gen2Map.KIND_CITY ? CATEGORY_CITY : CATEGORY_ROUTE));
        }
    }

    /** A discovery: write it (the caller already has) and tell every online player. */
    private static void broadcast(ServerLevel world, String name, int x, int y, int z, byte category) {
        for (ServerPlayer player : world.players()) {
            NetworkManager.sendToPlayer(player, new WaypointDiscoveredPayload(name, x, y, z, true, category));
        }
    }

    /** A city's node coordinates and name; the queried block stands in when no town node is near. */
    public record CityId(int x, int z, String name) {}

    public static CityId cityIdentity(ServerLevel world, int blockX, int blockZ) {
        SettlementGraph.Node node = nearestNode(world, blockX, blockZ);
        // With no town node within range, the queried block itself names and keys the city.
        int x = node != null ? node.x() : blockX;
        int z = node != null ? node.z() : blockZ;
        return new CityId(x, z, Gen2Names.of(world.getSeed(), x, z));
    }

    public static String cityNameAt(int blockX, int blockZ) {
        ServerLevel world = overworld;
        // Null until setOverworld runs or after clear.
        return world == null ? null : cityIdentity(world, blockX, blockZ).name();
    }

    /** Record a city visit and anchor its waypoint on the waystone, announcing it when the anchor is taken. */
    public static void recordCityVisit(ServerLevel world, CityId id, BlockPos waystone) {
        Gen2MapState state = Gen2MapState.get(world);
        // The visit is recorded even when the anchor is refused below.
        state.visitCity(pack(id.x(), id.z()));
        // Only a newly accepted anchor is announced; otherwise the earlier waypoint stands.
        if (!state.setWaystoneAnchor(pack(id.x(), id.z()), waystone)) return;
        broadcast(world, id.name(), waystone.getX(), waystone.getY(), waystone.getZ(), CATEGORY_CITY);
    }

    // ---- Addon API ---------------------------------------------------------------------------------
    //
    // A waypoint an addon already knows is a *delivery*, not a discovery. These bypass discovery and
    // persistence and simply deliver; the caller owns placement, naming and deduplication.

    /**
     * Mark a developer-chosen point for everyone, right now. Takes block coordinates rather than a chunk;
     * the height is taken from the surface.
     */
    public static void markAddonPoint(ServerLevel world, String name, int x, int z, byte category) {
        broadcast(world, name, x, surfaceY(world, x, z), z, category);
    }

    /** Deliver an addon point to one player. */
    public static void sendAddonPoint(ServerPlayer player, ServerLevel world, String name, int x, int z, byte category) {
        NetworkManager.sendToPlayer(player, new WaypointDiscoveredPayload(name, x, surfaceY(world, x, z), z, false, category));
    }

    /** Top surface, plus one: the waypoint belongs on the floor, not the canopy. */
    private static int surfaceY(ServerLevel world, int x, int z) {
        // false asks for the chunk only if already loaded, so this never loads or generates one
        // just to place a waypoint.
        LevelChunk chunk = world.getChunkSource().getChunk(x >> 4, z >> 4, false);
        if (chunk != null) {
            // x & 15 and z & 15 give the column inside the chunk, and stay correct for negative
            // coordinates.
            return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        }
        // Chunk not loaded: estimate the surface from the dimension's generator.
        int minY = world.getMinBuildHeight();
        // Estimate is bounded to the logical height range starting at the build floor.
        return SurfaceEstimator.estimateY(world,
                world.getChunkSource().randomState(), x, z, minY, minY + world.dimensionType().logicalHeight()) + 1;
    }

    /** Square distance from a point to a segment, in block space. */
    private static double distSqToEdge(SettlementGraph.Edge e, double px, double pz) {
        double ax = e.a().x(), az = e.a().z();
        double dx = e.b().x() - ax, dz = e.b().z() - az;
        double len2 = dx * dx + dz * dz;
        // t is the projection along the segment clamped to [0,1], so points past an end measure to
        // that end; a zero-length edge measures to a.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / len2));
        double qx = ax + t * dx - px, qz = az + t * dz - pz;
        return qx * qx + qz * qz;
    }

    // City keys pack block coordinates — a different namespace from ChunkPos keys.
    private static long pack(int x, int z) {
        // Z is masked to its low 32 bits so a negative z does not sign-extend over x; unpackZ's
        // int cast restores the sign.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long packed) {
        // Arithmetic shift restores a negative x.
        return (int) (packed >> 32);
    }

    private static int unpackZ(long packed) {
        return (int) packed;
    }
}
