package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.world.ChunkPregen;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Corridor chunk warming. Runs every {@link #INTERVAL_TICKS} server ticks and keeps the terrain
 * along planned roads near each player generated ahead of time.
 *
 * Two duties:
 *   1. {@link #warmPlansAround} requests async plan solves via {@link RoutePlanner#warm} for the
 *      road edges around each player, nearest first, up to {@link #PLANS_PER_PASS} per pass.
 *   2. {@link #warmAhead} takes a cached plan for an edge touching the player's chunk, walks the
 *      plan cells outwards from the one nearest the player, and issues 1-chunk region tickets on
 *      ungenerated chunks within {@link #LOOKAHEAD_CELLS} cells, owning at most
 *      {@link #MAX_IN_FLIGHT} tickets. Edges without a plan get a warm-solve request instead.
 *
 * Skipped entirely while Gen2 is not armed, is stopping, or corridor warming is disabled; the
 * ticketing step is also skipped while the chunk pre-generator is running.
 */
public final class Gen2Warmer {
    private Gen2Warmer() {}

    /** Lifetime of a warming ticket, in ticks. */
    private static final int TICKET_TICKS = 200;
    /**
     * Tickets of this type are kept for 200 ticks; the comparator orders tickets that share the
     * type by packed chunk position.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("routes_warm", Comparator.comparingLong(ChunkPos::toLong), TICKET_TICKS);
    private static final int INTERVAL_TICKS = 20;
    /** Simultaneous 1-chunk tickets we own, total. */
    private static final int MAX_IN_FLIGHT = 4;
    /** Plan cells on each side of the cell nearest the player that may get their chunk ticketed. */
    private static final int LOOKAHEAD_CELLS = 320;
    /** Recently-ticketed chunks we don't re-request. */
    private static final int RECENT_CAPACITY = 4096;
    private static final Set<Long> recent = new LinkedHashSet<>();
    /** Ticketed chunks still in flight, with the value of {@link #ticks} when each was ticketed. */
    private static final Map<ChunkPos, Integer> inFlight = new HashMap<>(MAX_IN_FLIGHT);
    private static int ticks = 0;

    /** Half-width, in chunks, of the window scanned for nearby edges. */
    private static final int PLAN_SCAN_RADIUS_CHUNKS = 64;
    /** Stride, in chunks, of the sample grid over that window. */
    private static final int PLAN_SCAN_STEP_CHUNKS = 16;
    /** Maximum async plan solves requested per player per warming pass; edges nearest the player
     *  get planned first. */
    private static final int PLANS_PER_PASS = 24;

    public static void register() {
        TickEvent.SERVER_POST.register(Gen2Warmer::onTick);
        LifecycleEvent.SERVER_STOPPED.register(s -> clear());
    }

    public static void clear() { recent.clear(); inFlight.clear(); ticks = 0; }

    private static void onTick(MinecraftServer server) {
        if (!Gen2Progress.gen2Armed() || Gen2Progress.stopping()) return;
        if (!Routes.cfg().gen2_corridor_warming) return;
        // ticks counts only passes that got past the guards above; it resets in clear on server
        // stop.
        if (++ticks % INTERVAL_TICKS != 0) return;

        ServerLevel level = server.overworld();
        ServerChunkCache sc = level.getChunkSource();
        // Done before the budget check so slots freed since the last pass count; a chunk that
        // never reports as generated frees its slot when its ticket has run out.
        inFlight.entrySet().removeIf(e -> sc.hasChunk(e.getKey().x, e.getKey().z)     // generated chunks free their slots
                || ticks - e.getValue() >= TICKET_TICKS);

        // Request plans for the roads around every player.
        for (ServerPlayer p : level.players()) warmPlansAround(level, p);

        // Skip ticketing while the background pre-gen is running or the ticket budget is full.
        if (ChunkPregen.running() || inFlight.size() >= MAX_IN_FLIGHT) return;

        // Players share the ticket budget; stop once it is used up.
        for (ServerPlayer p : level.players()) {
            // Earlier players in level.players() order can take the whole budget.
            if (inFlight.size() >= MAX_IN_FLIGHT) break;
            warmAhead(level, sc, p);
        }
    }

    /**
     * Samples a grid of chunks around the player for cached road edges (warming the supercell
     * where none are cached yet), then requests plan solves for unplanned edges, nearest end to
     * the player first, up to {@link #PLANS_PER_PASS}.
     */
    private static void warmPlansAround(ServerLevel level, ServerPlayer player) {
        // Shift by 4 converts block to chunk coordinates and rounds toward negative infinity,
        // correct for negative coordinates.
        int pcx = player.getBlockX() >> 4, pcz = player.getBlockZ() >> 4;
        // A LinkedHashSet removes edges returned by several sample chunks while keeping a stable
        // order before sorting.
        Set<SettlementGraph.Edge> near = new LinkedHashSet<>();
        // With radius 64 and stride 16 this samples a 9 by 9 grid, 81 chunks, from -64 to +64 on
        // each axis.
        for (int dz = -PLAN_SCAN_RADIUS_CHUNKS; dz <= PLAN_SCAN_RADIUS_CHUNKS; dz += PLAN_SCAN_STEP_CHUNKS)
            for (int dx = -PLAN_SCAN_RADIUS_CHUNKS; dx <= PLAN_SCAN_RADIUS_CHUNKS; dx += PLAN_SCAN_STEP_CHUNKS) {
                java.util.List<SettlementGraph.Edge> edges =
                        RoadNetwork.cachedEdgesTouching(level, pcx + dx, pcz + dz);
                if (edges == null) RoadNetwork.warmSupercell(level, pcx + dx, pcz + dz);
                else near.addAll(edges);
            }
        if (near.isEmpty()) return;
        int px = player.getBlockX(), pz = player.getBlockZ();
        java.util.List<SettlementGraph.Edge> byDist = new java.util.ArrayList<>(near);
        byDist.sort(Comparator.comparingLong(e -> nearestEndSq(e, px, pz)));
        int asked = 0;
        for (SettlementGraph.Edge e : byDist) {
            if (asked >= PLANS_PER_PASS) break;
            // Edges already planned do not count toward PLANS_PER_PASS, so they never crowd out
            // unplanned ones.
            if (RoutePlanner.cachedPlan(level, e) != null) continue;  // already planned
            RoutePlanner.warm(level, e);
            asked++;
        }
    }

    private static long nearestEndSq(SettlementGraph.Edge e, int x, int z) {
        // Computed in long so squaring block offsets cannot overflow int.
        long ax = e.a().x() - x, az = e.a().z() - z;
        long bx = e.b().x() - x, bz = e.b().z() - z;
        return Math.min(ax * ax + az * az, bx * bx + bz * bz);
    }

    private static void warmAhead(ServerLevel level, ServerChunkCache sc, ServerPlayer player) {
        int px = player.getBlockX(), pz = player.getBlockZ();
        java.util.List<SettlementGraph.Edge> around =
                RoadNetwork.cachedEdgesTouching(level, px >> 4, pz >> 4);
        // Without cached edges nothing can be ticketed this pass; warming the supercell lets a
        // later pass find them.
        if (around == null) { RoadNetwork.warmSupercell(level, px >> 4, pz >> 4); return; }
        for (SettlementGraph.Edge edge : around) {
            RoutePlanner.Plan plan = RoutePlanner.cachedPlan(level, edge);
            if (plan == null) { RoutePlanner.warm(level, edge); continue; } // request a solve; try another edge
            // A plan that issued nothing (everything generated or recent) lets the next edge try;
            // only a plan that ticketed something ends this player's turn.
            if (plan.failed() || !ticketAlong(sc, plan, px, pz)) continue;
            return;                                         // tickets issued for this player
        }
    }

    /** @return true if at least one ticket was issued. Scans the plan outward from its cell nearest
     *  the player so the tickets fill toward the player first. */
    private static boolean ticketAlong(ServerChunkCache sc, RoutePlanner.Plan plan, int px, int pz) {
        long[] cells = plan.cells();
        int nearest = 0; long bestD = Long.MAX_VALUE;
        for (int i = 0; i < cells.length; i++) {
            long dx = RoutePlanner.unpackX(cells[i]) - px, dz = RoutePlanner.unpackZ(cells[i]) - pz;
            long d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; nearest = i; }
        }
        boolean issued = false;
        // Clamps the walk to the plan; with nearest at 5 of 100 cells, the window is 0..325
        // clamped to 0..99, so the backward side stops after 5 steps.
        int from = Math.max(0, nearest - LOOKAHEAD_CELLS), to = Math.min(cells.length - 1, nearest + LOOKAHEAD_CELLS);
        // ±index walk: nearest cell first, then alternating forward/back around it.
        for (int d = 0; d <= LOOKAHEAD_CELLS; d++)
            for (int side = 0; side < 2; side++) {
                // At d == 0 both sides give the nearest cell; ticket is still called twice but the
                // second call returns false through recent.
                int i = side == 0 ? nearest + d : nearest - d;
                if (i < from || i > to) continue;
                // Adjacent cells often share a chunk; recent and hasChunk stop duplicate tickets
                // for it.
                int cx = RoutePlanner.unpackX(cells[i]) >> 4, cz = RoutePlanner.unpackZ(cells[i]) >> 4;
                if (ticket(sc, cx, cz)) {
                    issued = true;
                    // Stops as soon as the shared budget fills, possibly partway along this plan.
                    if (inFlight.size() >= MAX_IN_FLIGHT) return true;
                }
            }
        return issued;
    }

    private static boolean ticket(ServerChunkCache sc, int cx, int cz) {
        long k = ChunkPos.asLong(cx, cz);
        // A chunk already in recent is never re-ticketed, so a chunk whose generation takes longer
        // than its ticket is not retried until it is evicted.
        if (recent.contains(k) || sc.hasChunk(cx, cz)) return false;
        ChunkPos p = new ChunkPos(cx, cz);
        // Radius 1 keeps the chunk loading until generated; the slot is freed in onTick once
        // hasChunk reports it or the ticket's 200-tick lifetime is over, and the ticket is left to
        // that lifetime.
        sc.addRegionTicket(TICKET, p, 1, p);
        inFlight.put(p, ticks); recent.add(k);
        // Evict the oldest entries once over capacity.
        while (recent.size() > RECENT_CAPACITY) recent.remove(recent.iterator().next());
        return true;
    }
}
