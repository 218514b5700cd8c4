package com.callaria.route;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.gen2.Gen2Names;
import com.callaria.gen2.Gen2Progress;
import com.callaria.gen2.Gen2RoadStyle;
import com.callaria.gen2.SettlementScanner;
import com.callaria.network.RouteMapPayload;
import com.callaria.platform.PlatformHooks;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The classic (1.x) route generator: cities found from structure starts, roads traced between
 * them tick by tick, named, completed and painted on the client's map.
 *
 * <p>The roads waiting to be traced are the ones {@link RouteData} holds a frontier or a walk
 * for, so a restart resumes them where they stopped. Everything automatic stands down while
 * gen-2 is armed or {@code enable_route_generation} is off; the commands still act.
 */
public final class RouteGenerator {
    private RouteGenerator() {}

    /** Blocks a road advances per traced segment; one segment is traced each tick. */
    private static final int STEP = 32;
    /** Terrain captured around a segment, so the path can bend round what it cannot cross. */
    private static final int MARGIN = 16;
    /** How far from a column safeSpawnNear looks for a dry standing place. */
    private static final int SPAWN_SEARCH = 16;
    /** Reach of connect, the same 160 blocks /routes rename and delcity pick a town within. */
    private static final int PICK_RADIUS = 160;

    /** The running server; set at start, cleared at stop. */
    private static MinecraftServer running;
    /** Settlement starts from loaded chunks, waiting for the next tick to become cities. */
    private static final Queue<BoundingBox> pending = new ConcurrentLinkedQueue<>();
    /** Structure id to the chunks its starts were seen in, this session. */
    private static final Map<String, Set<Long>> seen = new ConcurrentHashMap<>();
    /** Ids among {@link #seen} that count as settlements. */
    private static final Set<String> settlementIds = ConcurrentHashMap.newKeySet();
    /** Centres of the surface settlement starts found this session. */
    private static final Set<Long> discovered = ConcurrentHashMap.newKeySet();
    /** Round-robin counter over the roads being traced. */
    private static int turn;

    /** Registers the {@code /routes} command tree and the generator's listeners. */
    public static void register() {
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> RouteCommand.register(dispatcher));
        LifecycleEvent.SERVER_STARTED.register(started -> running = started);
        // Session state is static, so it is cleared here or the next server started in this JVM
        // would inherit it.
        LifecycleEvent.SERVER_STOPPED.register(stopped -> {
            running = null;
            pending.clear();
            seen.clear();
            settlementIds.clear();
            discovered.clear();
            turn = 0;
        });
        PlatformHooks.onServerChunkLoad(RouteGenerator::onChunkLoad);
        TickEvent.SERVER_POST.register(RouteGenerator::onTick);
        // A joining player gets the current map; later changes come through repaintAll.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            // While standing down, nothing is sent on join.
            if (standingDown()) return;
            NetworkManager.sendToPlayer(player, mapPayload(RouteData.get(player.getServer().overworld())));
        });
        Routes.LOGGER.info("[Routes] Classic route generator registered (stands down while gen2 is armed).");
    }

    /** True while gen-2 is armed or route generation is switched off. */
    private static boolean standingDown() {
        return Gen2Progress.gen2Armed() || !Routes.cfg().enable_route_generation;
    }

    /** Queues the overworld chunk's settlement starts; the tick turns them into cities. */
    private static void onChunkLoad(ServerLevel world, ChunkAccess chunk) {
        // Only overworld starts are queued; the tick works on the overworld alone.
        if (!Level.OVERWORLD.equals(world.dimension())) return;
        for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            if (!entry.getValue().isValid()) continue;
            // see runs for every valid start so dumpStructures counts them all. Only settlements
            // are queued.
            if (see(world, entry.getKey(), chunk.getPos())) pending.add(entry.getValue().getBoundingBox());
        }
    }

    /** Tallies a start for dumpStructures; true if its structure is a settlement. */
    private static boolean see(ServerLevel world, Structure structure, ChunkPos chunk) {
        Holder<Structure> holder = world.registryAccess().registryOrThrow(Registries.STRUCTURE).wrapAsHolder(structure);
        // Starts whose structure has no registry key are all tallied under "?".
        String id = holder.unwrapKey().map(k -> k.location().toString()).orElse("?");
        // A set of chunk longs, so a start seen again when its chunk reloads counts once.
        seen.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(chunk.toLong());
        if (!SettlementScanner.isSettlementEntry(holder)) return false;
        settlementIds.add(id);
        return true;
    }

    /** A start reaches the surface when its top is not below the ground at its centre. */
    private static boolean isSurface(ServerLevel world, BoundingBox box) {
        BlockPos centre = box.getCenter();
        // A buried start whose top lies under the ground at its centre is not a surface
        // settlement.
        return box.maxY() >= RoutePathfinder.groundY(world, centre.getX(), centre.getZ());
    }

    /** Adds a city at a settlement's centre unless one already stands within its core. */
    private static boolean addDiscovered(RouteData data, BlockPos centre) {
        // Recorded with Y 0, so one centre column counts once whatever its height. It is recorded
        // even when no city is added.
        discovered.add(BlockPos.asLong(centre.getX(), 0, centre.getZ()));
        // Squared in long so the product cannot overflow int.
        long core = (long) ZonePaint.CITY_CORE * ZonePaint.CITY_CORE;
        for (BlockPos city : data.cities()) {
            // Inclusive: a settlement exactly CITY_CORE from a city is rejected.
            if (distSq(city, centre) <= core) return false;
        }
        return data.addCity(centre, null);
    }

    private static void onTick(MinecraftServer server) {
        if (standingDown()) {
            // Starts queued while standing down are dropped, not kept. Only a later scanAround
            // turns them into cities.
            pending.clear();
            return;
        }
        ServerLevel world = server.overworld();
        RouteData data = RouteData.get(world);

        BoundingBox box;
        // Drains every start queued since the last tick.
        while ((box = pending.poll()) != null) {
            if (isSurface(world, box) && addDiscovered(data, box.getCenter())) {
                Routes.LOGGER.info("[Routes] City found at {}, {}.", box.getCenter().getX(), box.getCenter().getZ());
            }
        }

        // Each city is seeded once; this also picks up cities added by commands and waystones.
        boolean seededAny = false;
        for (BlockPos city : data.cities()) {
            if (data.isSeeded(city)) continue;
            seed(data, city);
            seededAny = true;
        }
        // One repaint per tick, however many cities were seeded.
        if (seededAny) repaintAll();

        RoutesConfig cfg = Routes.cfg();
        // spawnRelocated latches, so this runs at most once per world.
        if (cfg.spawn_in_city && !data.spawnRelocated() && data.cityCount() > 0) {
            relocateSpawn(world, data);
        }

        // One segment per tick across all roads.
        traceStep(world, data);
    }

    /** Moves the world spawn into the city nearest it, once per world. */
    private static void relocateSpawn(ServerLevel world, RouteData data) {
        // An Integer.MAX_VALUE radius squares to about 4.6e18, which still fits a long, so any
        // city qualifies. With cityCount > 0 the result is not null.
        BlockPos city = nearestCity(data, world.getSharedSpawnPos(), Integer.MAX_VALUE, null);
        BlockPos safe = safeSpawnNear(world, city);
        // The latch is set either way, so a city with no dry landing is not probed every tick.
        data.setSpawnRelocated();
        if (safe == null) {
            Routes.LOGGER.info("[Routes] Spawn stays put: the city at {}, {} has no dry landing.", city.getX(), city.getZ());
            return;
        }
        // Spawn angle 0.
        world.setDefaultSpawnPos(safe, 0.0f);
        Routes.LOGGER.info("[Routes] Spawn moved into the city at {}.", safe.toShortString());
    }

    /**
     * Queues roads from the city to its nearest neighbours within route_max_length, up to
     * max_route_connections at either end. A city with no neighbour in reach sets out on a walk.
     */
    private static void seed(RouteData data, BlockPos city) {
        // Marked even when no road is queued, so each city is seeded only once.
        data.markSeeded(city);
        RoutesConfig cfg = Routes.cfg();
        // In long, so a large route_max_length cannot overflow int.
        long maxSq = (long) cfg.route_max_length * cfg.route_max_length;
        List<BlockPos> near = new ArrayList<>();
        for (BlockPos other : data.cities()) {
            if (!other.equals(city) && distSq(city, other) <= maxSq) near.add(other);
        }
        // Nearest neighbours get the limited connection slots first.
        near.sort(Comparator.comparingLong(other -> distSq(city, other)));
        for (BlockPos other : near) {
            // break once this city is full; continue past a neighbour that is full or already
            // joined.
            if (roadsAt(data, city) >= cfg.max_route_connections) break;
            if (joined(data, city, other) || roadsAt(data, other) >= cfg.max_route_connections) continue;
            queue(data, city, other);
        }
        // A walk starts only when no city lies within route_max_length and this city has no road.
        // A city whose neighbours are all full gets neither.
        if (near.isEmpty() && roadsAt(data, city) == 0) startWalk(data, city);
    }

    /** Puts the edge in the ledger with its frontier at the smaller-packed end, where tracing starts. */
    private static void queue(RouteData data, BlockPos a, BlockPos b) {
        // asLong packs Y as well as X and Z, so which end counts as smaller can depend on height.
        data.setFrontier(a, b, a.asLong() < b.asLong() ? a : b);
    }

    /** Whether the two cities have a road, finished or being traced. */
    private static boolean joined(RouteData data, BlockPos a, BlockPos b) {
        return data.isCompleted(a, b) || data.frontier(a, b) != null;
    }

    /** Roads at a city, finished or being traced. */
    private static int roadsAt(RouteData data, BlockPos city) {
        int count = data.connectionsOf(city);
        for (long[] edge : data.progressEdges()) {
            // Edges still being traced count too; walks do not.
            if (edge[0] == city.asLong() || edge[1] == city.asLong()) count++;
        }
        return count;
    }

    /** A walk heads out from a lone city on a bearing of its own, named from the start. */
    private static void startWalk(RouteData data, BlockPos city) {
        // The key comes from the city, so a city has at most one walk, and putWalk under it
        // overwrites.
        String key = "walk" + city.asLong();
        // Seeded from the city's position, so the same city always gets the same bearing, also
        // after a restart.
        double bearing = new Random(city.asLong()).nextDouble() * Math.PI * 2;
        // Walk fields are start, bearing (stored as its raw double bits), current position and
        // length so far.
        data.putWalk(key, city.asLong(), bearing, city.asLong(), 0);
        data.nameWalk(key, null);
    }

    /** Advances one road by one segment, taking the roads in turn. */
    private static void traceStep(ServerLevel world, RouteData data) {
        List<long[]> edges = data.progressEdges();
        List<String> walks = new ArrayList<>(data.walks().keySet());
        int total = edges.size() + walks.size();
        if (total == 0) return;
        // floorMod keeps the index in range once turn wraps negative. It also copes with the lists
        // growing or shrinking between ticks.
        int i = Math.floorMod(turn++, total);
        if (i < edges.size()) {
            // One rotation covers the edges first, then the walks.
            stepEdge(world, data, BlockPos.of(edges.get(i)[0]), BlockPos.of(edges.get(i)[1]));
        } else {
            stepWalk(world, data, walks.get(i - edges.size()));
        }
    }

    /** One segment of the edge from its frontier toward b, the larger-packed end. */
    private static void stepEdge(ServerLevel world, RouteData data, BlockPos a, BlockPos b) {
        BlockPos from = data.frontier(a, b);
        // Within STEP (1024 squared, so 32 blocks), the last segment runs to b itself and the edge
        // completes.
        if (distSq(from, b) <= (long) STEP * STEP) {
            lay(world, from, b);
            complete(world, data, a, b, null);
            return;
        }
        // The frontier moves to where the path actually ended. That is either the snapped goal or,
        // when no path was found, the target itself.
        data.setFrontier(a, b, lay(world, from, toward(from, b)));
    }

    /**
     * One segment of a walk: into a city once one is within its zone radius, else along its
     * bearing. A walk that reaches a city becomes that edge; one that runs route_max_length
     * without finding one ends there.
     */
    private static void stepWalk(ServerLevel world, RouteData data, String key) {
        long[] walk = data.walks().get(key);
        BlockPos start = BlockPos.of(walk[0]);
        double bearing = Double.longBitsToDouble(walk[1]);
        BlockPos from = BlockPos.of(walk[2]);
        // start is skipped so a walk is not drawn back into its own city.
        BlockPos city = nearestCity(data, from, ZonePaint.CITY_RADIUS, start);
        if (city != null && distSq(from, city) <= (long) STEP * STEP) {
            lay(world, from, city);
            // The walk entry goes before completion, but its name is left for adoptWalkName to
            // move onto the edge.
            data.removeWalk(key);
            complete(world, data, start, city, key);
            return;
        }
        // cos drives X and sin drives Z. Bearing 0 steps 32 blocks toward +X.
        BlockPos target = city != null ? toward(from, city)
                : new BlockPos(from.getX() + (int) Math.round(Math.cos(bearing) * STEP), from.getY(),
                        from.getZ() + (int) Math.round(Math.sin(bearing) * STEP));
        BlockPos end = lay(world, from, target);
        // Each segment counts a full STEP, whatever the laid path's length. With route_max_length
        // 512, a walk ends on its 16th segment.
        int length = (int) walk[3] + STEP;
        if (length >= Routes.cfg().route_max_length) {
            data.removeWalk(key);
            // A walk that ends without a city loses its name as well.
            data.removeWalkName(key);
            Routes.LOGGER.info("[Routes] A walk from {}, {} ended at {}, {} with no city in reach.",
                    start.getX(), start.getZ(), end.getX(), end.getZ());
            return;
        }
        // Start and bearing are kept; only the position and length advance.
        data.putWalk(key, walk[0], bearing, end.asLong(), length);
    }

    /** Marks the edge completed and named (a walk's name moves onto it), then tells listeners and the map. */
    private static void complete(ServerLevel world, RouteData data, BlockPos a, BlockPos b, String walkKey) {
        data.markCompleted(a, b);
        String name = walkKey == null ? data.getOrAssignRouteName(a, b, null) : data.adoptWalkName(walkKey, a, b, null);
        Routes.LOGGER.info("[Routes] {} completed: {} ↔ {}.", name, label(data, a), label(data, b));
        RouteEvents.fireRouteCompleted(world, a, b);
        // Every completion repaints every overworld player's map.
        repaintAll();
    }

    /** The column STEP blocks from {@code from} toward {@code to}. */
    private static BlockPos toward(BlockPos from, BlockPos to) {
        // Callers ask only for targets more than STEP away, so len is never zero here. The result
        // keeps from's Y.
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        return new BlockPos(from.getX() + (int) Math.round(dx / len * STEP), from.getY(),
                from.getZ() + (int) Math.round(dz / len * STEP));
    }

    /**
     * Paths from one column to the other over a captured patch of terrain and lays the path
     * material along it, route_width blocks wide. Returns where the path ended; where no path exists
     * the segment is left unpaved and the road goes on from the target.
     */
    private static BlockPos lay(ServerLevel world, BlockPos from, BlockPos to) {
        // The patch spans both ends plus MARGIN on each side, so the path may detour up to 16
        // blocks outside the straight line.
        RoutePathfinder.Snapshot s = RoutePathfinder.capture(world,
                Math.min(from.getX(), to.getX()) - MARGIN, Math.min(from.getZ(), to.getZ()) - MARGIN,
                Math.max(from.getX(), to.getX()) + MARGIN, Math.max(from.getZ(), to.getZ()) + MARGIN, null);
        // The goal snaps to the passable column nearest the target; null when the patch has none.
        int[] goal = RoutePathfinder.nearestPassable(s, to.getX(), to.getZ());
        List<BlockPos> path = goal == null ? null
                : RoutePathfinder.findPath(s, from.getX(), from.getZ(), goal[0], goal[1]);
        // Nothing is paved, and returning the target lets the next segment start beyond the gap.
        if (path == null) return to;
        // route_width 5 gives half 2 and a disc 5 wide. Widths below 5 all give half 1 and a plus
        // shape 3 wide.
        int half = Math.max(1, (Routes.cfg().route_width - 1) / 2); // as gen-2's half width
        for (BlockPos cell : path) {
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    // Disc test: with half 1 the four diagonal corners are left out.
                    if (dx * dx + dz * dz <= half * half) pave(world, s, cell.getX() + dx, cell.getZ() + dz);
                }
            }
        }
        return path.get(path.size() - 1);
    }

    /** Sets the column's surface block to the path material (path_block_material, or the biome's when random). */
    private static void pave(ServerLevel world, RoutePathfinder.Snapshot s, int x, int z) {
        // Columns outside the snapshot or marked blocked are left alone. Y comes from the
        // snapshot's height, not from a fresh world read.
        if (!s.inBounds(x, z) || s.blocked[s.idx(x, z)]) return;
        BlockPos pos = new BlockPos(x, s.height[s.idx(x, z)], z);
        BlockState material = Gen2RoadStyle.surfaceAt(world.getBiome(pos), x, z).defaultBlockState();
        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
        world.setBlock(pos, material, Block.UPDATE_CLIENTS);
    }

    /** The nearest city within the radius of pos, other than {@code skip}; null if none. */
    private static BlockPos nearestCity(RouteData data, BlockPos pos, int radius, BlockPos skip) {
        BlockPos best = null;
        // Inclusive radius, squared in long.
        long bestSq = (long) radius * radius;
        for (BlockPos city : data.cities()) {
            if (city.equals(skip)) continue;
            long sq = distSq(pos, city);
            // <= lets the last of equally near cities win a tie.
            if (sq <= bestSq) {
                bestSq = sq;
                best = city;
            }
        }
        return best;
    }

    /** Horizontal squared distance. */
    private static long distSq(BlockPos a, BlockPos b) {
        // Widened to long before multiplying; Y is ignored.
        long dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** A city as the chat shows it: its real name, else "(unnamed town)", and its column. */
    private static String label(RouteData data, BlockPos city) {
        return (data.hasRealName(city) ? data.nameOf(city) : "(unnamed town)")
                + " (" + city.getX() + ", " + city.getZ() + ")";
    }

    /** The map for the client: city columns and completed routes as from/to pairs. */
    private static RouteMapPayload mapPayload(RouteData data) {
        List<BlockPos> cities = data.cities();
        long[] packedCities = new long[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            packedCities[i] = RouteMapPayload.pack(cities.get(i).getX(), cities.get(i).getZ());
        }
        List<long[]> pairs = data.completedEdgePairs();
        // Two packed columns per completed route, from then to.
        long[] packedRoutes = new long[pairs.size() * 2];
        for (int i = 0; i < pairs.size(); i++) {
            BlockPos a = BlockPos.of(pairs.get(i)[0]);
            BlockPos b = BlockPos.of(pairs.get(i)[1]);
            packedRoutes[i * 2] = RouteMapPayload.pack(a.getX(), a.getZ());
            packedRoutes[i * 2 + 1] = RouteMapPayload.pack(b.getX(), b.getZ());
        }
        return RouteMapPayload.of(packedCities, packedRoutes);
    }

    /** A dry standing position near the column, searched ring by ring outward; null if none. */
    public static BlockPos safeSpawnNear(ServerLevel world, BlockPos column) {
        // Chebyshev rings outward, r = 0 being the column itself. Within a ring, the first fit in
        // Z-then-X order wins.
        for (int r = 0; r <= SPAWN_SEARCH; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = column.getX() + dx, z = column.getZ() + dz;
                    BlockPos ground = new BlockPos(x, RoutePathfinder.groundY(world, x, z), z);
                    BlockState state = world.getBlockState(ground);
                    // Ground must be solid and dry, with two replaceable blocks above for a
                    // standing player. The returned position is the first of those two.
                    if (state.getFluidState().isEmpty() && !state.isAir()
                            && world.getBlockState(ground.above()).canBeReplaced()
                            && world.getBlockState(ground.above(2)).canBeReplaced()) {
                        return ground.above();
                    }
                }
            }
        }
        return null;
    }

    /** The structure starts seen this session, one line per structure, settlements marked. */
    public static String dumpStructures(ServerLevel world) {
        if (seen.isEmpty()) return "structures: no structure start seen yet this session.";
        // TreeMap so the lines come out sorted by structure id.
        Map<String, Integer> counts = new TreeMap<>();
        int total = 0;
        for (Map.Entry<String, Set<Long>> entry : seen.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().size());
            // Counts distinct chunks per structure, not start objects.
            total += entry.getValue().size();
        }
        List<String> lines = new ArrayList<>();
        lines.add("structures: " + total + " start(s) of " + counts.size() + " structure(s) seen this session");
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            lines.add("  " + entry.getKey() + " x" + entry.getValue()
                    + (settlementIds.contains(entry.getKey()) ? "  (settlement)" : ""));
        }
        return String.join("\n", lines);
    }

    /** Surface settlement starts found this session. */
    public static int discoveredCount(ServerLevel world) {
        // Counts centres, including those where a city already stood within the core.
        return discovered.size();
    }

    /** Roads being traced: edges with a frontier and walks. */
    public static int queuedCount() {
        RouteData data = RouteData.get(running.overworld());
        return data.progressEdges().size() + data.walks().size();
    }

    /**
     * Reads the structure starts of every chunk within the radius and adds a city for each
     * surface settlement. Returns {new cities, non-surface settlements skipped, starts seen}.
     */
    public static int[] scanAround(ServerLevel world, BlockPos at, int radiusChunks) {
        RouteData data = RouteData.get(world);
        int added = 0, skipped = 0, starts = 0;
        // A square of chunks: radius 2 covers 25.
        int centreX = at.getX() >> 4, centreZ = at.getZ() >> 4;
        for (int cx = centreX - radiusChunks; cx <= centreX + radiusChunks; cx++) {
            for (int cz = centreZ - radiusChunks; cz <= centreZ + radiusChunks; cz++) {
                // Loads or generates each chunk up to STRUCTURE_STARTS, so a large radius can
                // generate many chunks.
                ChunkAccess chunk = world.getChunk(cx, cz, ChunkStatus.STRUCTURE_STARTS, true);
                for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
                    if (!entry.getValue().isValid()) continue;
                    starts++;
                    // Scanned starts are tallied in seen as well.
                    if (!see(world, entry.getKey(), chunk.getPos())) continue;
                    BoundingBox box = entry.getValue().getBoundingBox();
                    if (!isSurface(world, box)) {
                        skipped++;
                    } else if (addDiscovered(data, box.getCenter())) {
                        added++;
                    }
                }
            }
        }
        Routes.LOGGER.info("[Routes] Scan of {} chunk(s) around {}, {}: {} new city(ies), {} non-surface skipped, {} start(s).",
                radiusChunks, at.getX(), at.getZ(), added, skipped, starts);
        return new int[]{added, skipped, starts};
    }

    /** Queues a road from the city near {@code at} to its nearest city not yet joined to it. */
    public static String connectNearest(ServerLevel world, BlockPos at) {
        RouteData data = RouteData.get(world);
        BlockPos city = nearestCity(data, at, PICK_RADIUS, null);
        if (city == null) return "No town within " + PICK_RADIUS + " blocks to connect from.";
        BlockPos other = null;
        long bestSq = Long.MAX_VALUE;
        for (BlockPos candidate : data.cities()) {
            // Candidates are taken at any distance, with no route_max_length or
            // max_route_connections limit.
            if (candidate.equals(city) || joined(data, city, candidate)) continue;
            long sq = distSq(city, candidate);
            if (sq < bestSq) {
                bestSq = sq;
                other = candidate;
            }
        }
        if (other == null) return label(data, city) + " already has a road to every other town.";
        queue(data, city, other);
        return "Road queued: " + label(data, city) + " → " + label(data, other)
                + ", " + Math.round(Math.sqrt(bestSq)) + "m.";
    }

    /** Registers a named city at the position; its roads are seeded on the next tick. */
    public static String addCity(ServerLevel world, BlockPos at, String name) {
        RouteData data = RouteData.get(world);
        data.addCity(at, name);
        // Name and real-name mark are applied whatever addCity returned.
        data.nameCity(at, name);
        data.markRealName(at);
        return name + " at " + at.getX() + ", " + at.getZ();
    }

    /** Sends the map to every player in the overworld; returns how many (none while gen-2 paints). */
    public static int repaintAll() {
        // Only gen-2 stops the repaint here; enable_route_generation does not.
        if (Gen2Progress.gen2Armed()) return 0;
        ServerLevel world = running.overworld();
        RouteMapPayload payload = mapPayload(RouteData.get(world));
        int sent = 0;
        for (ServerPlayer player : world.players()) {
            NetworkManager.sendToPlayer(player, payload);
            sent++;
        }
        return sent;
    }

    /**
     * Queues up to {@code budget} loop-closing roads: pairs of cities already linked through the
     * finished network but not to each other, within route_max_length and under
     * max_route_connections at both ends, nearest pairs first. None while route_loop_closing is off.
     */
    public static int weave(ServerLevel world, int budget) {
        RoutesConfig cfg = Routes.cfg();
        if (!cfg.route_loop_closing) return 0;
        RouteData data = RouteData.get(world);
        List<BlockPos> cities = data.cities();

        // Connected components of the finished network, as a parent map.
        Map<Long, Long> parent = new HashMap<>();
        for (long[] pair : data.completedEdgePairs()) {
            // Union: the first end's root is pointed at the second's. If both share a root, this
            // stores a self-link.
            parent.put(root(parent, pair[0]), root(parent, pair[1]));
        }

        long maxSq = (long) cfg.route_max_length * cfg.route_max_length;
        List<BlockPos[]> pairs = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            for (int j = i + 1; j < cities.size(); j++) {
                BlockPos a = cities.get(i), b = cities.get(j);
                // Pairs already joined directly or queued are not queued again.
                if (distSq(a, b) > maxSq || joined(data, a, b)) continue;
                // Only pairs within one component, so each new road closes a loop.
                if (root(parent, a.asLong()) != root(parent, b.asLong())) continue;
                pairs.add(new BlockPos[]{a, b});
            }
        }
        pairs.sort(Comparator.comparingLong(pair -> distSq(pair[0], pair[1])));
        int queued = 0;
        for (BlockPos[] pair : pairs) {
            if (queued >= budget) break;
            // Rechecked per pair, since earlier queued pairs raise the counts.
            if (roadsAt(data, pair[0]) >= cfg.max_route_connections
                    || roadsAt(data, pair[1]) >= cfg.max_route_connections) continue;
            queue(data, pair[0], pair[1]);
            queued++;
        }
        return queued;
    }

    /** The component root of a packed city; a city on no finished road is its own. */
    private static long root(Map<Long, Long> parent, long city) {
        long at = city;
        while (parent.containsKey(at) && parent.get(at) != at) at = parent.get(at);
        return at;
    }

    /** Clears every road and queues each city's connections again; returns the city count. */
    public static int resetRoads(ServerLevel world) {
        RouteData data = RouteData.get(world);
        data.resetRoads();
        // Seeded directly rather than left for the tick.
        for (BlockPos city : data.cities()) seed(data, city);
        repaintAll();
        return data.cityCount();
    }

    /** The name a waystone at pos takes: its city's real name, else a name drawn for the spot. */
    public static String predictedCityName(BlockPos pos) {
        ServerLevel world = running.overworld();
        RouteData data = RouteData.get(world);
        BlockPos city = nearestCity(data, pos, ZonePaint.CITY_RADIUS, null);
        // Only a city within CITY_RADIUS with a real name gives its name. Otherwise the name is
        // drawn from the seed and the column, so the same spot always predicts the same name.
        if (city != null && data.hasRealName(city)) return data.nameOf(city);
        BlockPos at = city != null ? city : pos;
        return Gen2Names.of(world.getSeed(), at.getX(), at.getZ());
    }

    /** Names the city around a waystone after it, adding one at the waystone if none is near. */
    public static void registerWaystoneCity(ServerLevel world, BlockPos pos, String name) {
        RouteData data = RouteData.get(world);
        BlockPos city = nearestCity(data, pos, ZonePaint.CITY_RADIUS, null);
        if (city == null) {
            // With no city near, the waystone's own position becomes the city.
            city = pos;
            data.addCity(city, name);
        }
        data.nameCity(city, name);
        data.markRealName(city);
    }
}
