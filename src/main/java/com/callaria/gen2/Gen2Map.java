package com.callaria.gen2;

import com.callaria.network.Gen2MapPayload;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * The Gen2 client-map <b>data plane</b>: producers push {@code (chunk, kind)} pairs and discovered routes
 * into non-blocking queues; each server tick drains them into the persisted {@link Gen2MapState}, and
 * pending chunk changes are broadcast as a {@link Gen2MapPayload} delta every {@link #BROADCAST_INTERVAL}
 * ticks.
 */
public final class Gen2Map {

    /** Chunk kind identifiers. */
    public static final byte KIND_ROAD      = 0;
    public static final byte KIND_CAVE      = 1;
    public static final byte KIND_BRIDGE    = 2;
    public static final byte KIND_AQUATIC   = 3;
    public static final byte KIND_SUBAQUATIC= 4;
    public static final byte KIND_CITY      = 5;

    /** Flush cadence in ticks (~2 s). */
    private static final int BROADCAST_INTERVAL = 40;

    private static final ConcurrentLinkedQueue<long[]> QUEUE = new ConcurrentLinkedQueue<>();
    /** Discovered routes awaiting a visit number, drained in the same tick as the chunk queue. */
    private static final ConcurrentLinkedQueue<long[]> ROUTE_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Map<Long, Byte> pendingDelta = new LinkedHashMap<>();

    private static int broadcastCooldown;

    private Gen2Map() {}

    /** Queue a chunk's kind for the map. Reports from the DH thread are ignored. */
    public static void report(final int chunkX, final int chunkZ, final int kind) {
        // DH-thread reports are dropped, so nothing from that thread reaches the map or the route
        // numbering.
        if (Gen2Progress.isDhThread()) return;
        // Kind rides in the long array beside the packed chunk and is cast back to a byte when
        // drained.
        QUEUE.add(new long[] { ChunkPos.asLong(chunkX, chunkZ), kind });
    }

    /**
     * The route-aware variant: besides the chunk stamp, queue the graph <b>edge</b> with its endpoints so it
     * can be numbered and, on first sight, announced to {@link Gen2Signs}.
     */
    public static void report(final int chunkX, final int chunkZ, final int kind, final SettlementGraph.Edge edge) {
        if (Gen2Progress.isDhThread()) return;
        QUEUE.add(new long[] { ChunkPos.asLong(chunkX, chunkZ), kind });
        // City cells never number a route.
        if (edge != null && kind != KIND_CITY) {
            // The edge key comes first, then both packed endpoints, in the order numberRoute
            // receives them.
            ROUTE_QUEUE.add(new long[] { edge.key(), pack(edge.a().x(), edge.a().z()), pack(edge.b().x(), edge.b().z()) });
        }
    }

    private static long pack(final int x, final int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    // ---- lifecycle ----

    public static void register() {
        TickEvent.SERVER_POST.register(Gen2Map::onTick);

        // Player join → push the full state so a freshly-attached client paints instantly.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            if (!Gen2Progress.gen2Armed()) return;
            final Gen2MapState state = Gen2MapState.get(player.getServer().overworld());
            // Authored zone kinds are sent even when the persisted state is empty.
            final Map<Long, Byte> authored = Gen2ZoneOverrides.snapshot().kinds();
            if (state.isEmpty() && authored.isEmpty()) return;
            NetworkManager.sendToPlayer(player, Gen2MapPayload.of(state.chunks(), true, authored));
        });
    }

    private static void onTick(final MinecraftServer server) {
        if (!Gen2Progress.gen2Armed()) return;
        // The cheap early return keeps idle ticks from touching SavedData.
        if (QUEUE.isEmpty() && ROUTE_QUEUE.isEmpty() && pendingDelta.isEmpty()) return;

        // The SavedData lookup is done only when there is anything to fold.
        final ServerLevel world = server.overworld();
        Gen2MapState state = null;

        long[] entry;
        while ((entry = QUEUE.poll()) != null) {
            if (state == null) state = Gen2MapState.get(world);
            // Only chunks whose kind actually changed are added to the delta, so repeated reports
            // are not rebroadcast.
            if (state.put(entry[0], (byte) entry[1])) {
                pendingDelta.put(entry[0], (byte) entry[1]);
            }
        }

        // Signs fire only the first time a route is seen.
        while ((entry = ROUTE_QUEUE.poll()) != null) {
            if (state == null) state = Gen2MapState.get(world);
            // Freshness is read before numberRoute runs, since numbering records the route and
            // would hide a first sighting.
            final boolean fresh = !state.visitedRoutes().containsKey(entry[0]);
            state.numberRoute(entry[0], entry[1], entry[2]);
            if (fresh) Gen2Signs.onRouteDiscovered(world, entry[0]);
        }

        // The cooldown advances only while a delta waits, so the first broadcast comes 40 pending
        // ticks after changes begin.
        if (pendingDelta.isEmpty() || ++broadcastCooldown < BROADCAST_INTERVAL) return;
        broadcastCooldown = 0;

        // The payload is built before the clear, and the delta map is reused afterwards.
        Gen2MapPayload payload = Gen2MapPayload.of(pendingDelta, false, null);
        pendingDelta.clear();
        for (ServerPlayer player : world.players()) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /** Push the current zone-override kinds to every player in {@code world}. Returns how many were sent to. */
    public static int broadcastOverrides(final ServerLevel world) {
        final Gen2MapPayload payload = Gen2MapPayload.of(Map.of(), false, Gen2ZoneOverrides.snapshot().kinds());
        int sent = 0;
        for (final ServerPlayer player : world.players()) {
            NetworkManager.sendToPlayer(player, payload);
            sent++;
        }
        return sent;
    }

    /** Drop the in-flight queues, pending delta and cooldown. Does not touch persistence. */
    public static void clear() {
        QUEUE.clear();
        ROUTE_QUEUE.clear();
        pendingDelta.clear();
        broadcastCooldown = 0;
    }
}
