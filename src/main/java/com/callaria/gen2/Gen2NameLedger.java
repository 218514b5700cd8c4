package com.callaria.gen2;

import com.callaria.Routes;

import dev.architectury.event.events.common.TickEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * First-come town names. Claims are held in memory and may come from any thread; new claims are
 * queued and written to {@link Gen2MapState} on the server tick, so world state is only touched on
 * the server thread.
 */
public final class Gen2NameLedger {
    private static final Map<Long, String> assigned = new ConcurrentHashMap<>();
    private static final Set<String> taken = ConcurrentHashMap.newKeySet();
    /** Names claimed this session but not yet persisted — queued by the (any-thread) claimer, flushed by the server tick. */
    private record Claim(long packedTown, String name) {}
    private static final ConcurrentLinkedQueue<Claim> pending = new ConcurrentLinkedQueue<>();
    // Claims can come from several threads — a single monitor keeps "check taken + assign" atomic
    // so two towns can never share a name.
    private static final Object LOCK = new Object();

    private Gen2NameLedger() {}

    public static long pack(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    public static int unpackX(long packed) { return (int) (packed >> 32); }
    public static int unpackZ(long packed) { return (int) packed; }

    /** Seeds memory from the save's persisted names. */
    public static void prime(ServerLevel world) {
        try {
            for (Map.Entry<Long, String> e : Gen2MapState.get(world).townNames().entrySet()) {
                // The ledger keeps the name already in memory, and a saved name is marked taken
                // only when it is actually adopted.
                if (assigned.putIfAbsent(e.getKey(), e.getValue()) == null) taken.add(e.getValue());
            }
        } catch (Exception e) {
            Routes.LOGGER.warn("[Routes gen2] no se pudo leer el registro de nombres: {}", e.toString());
        }
    }

    /** Drops session memory and queued claims. */
    public static void clear() { assigned.clear(); taken.clear(); pending.clear(); }

    /** Subscribes the persist tick. */
    public static void register() { TickEvent.SERVER_POST.register(Gen2NameLedger::onTick); }

    /** Server thread: drains queued claims into the saved state. */
    private static void onTick(MinecraftServer server) {
        // Queued claims go to the overworld's state only, whichever dimension the town is in.
        if (pending.isEmpty()) return;
        Gen2MapState state = Gen2MapState.get(server.overworld());
        Claim claim;
        while ((claim = pending.poll()) != null) state.putTownName(claim.packedTown(), claim.name());
    }

    /** Claims or recalls the name for a town — safe from any thread; disk writes wait for the server tick. */
    public static String claim(long packedTown, List<String> pool, int preferred) {
        // This lock-free read is a fast path. It is checked again under LOCK, because two threads
        // can both miss here for the same town.
        String already = assigned.get(packedTown);
        if (already != null) return already;
        // An empty pool gives "Town" without recording it, so several towns can share this name,
        // and it is never persisted.
        if (pool.isEmpty()) return "Town";
        synchronized (LOCK) {
            already = assigned.get(packedTown);
            if (already != null) return already;
            String name = firstFree(pool, preferred);
            // Memory is updated before the tick persists the name, so repeat claims return the
            // same name before it reaches disk.
            assigned.put(packedTown, name);
            taken.add(name);
            pending.add(new Claim(packedTown, name));
            return name;
        }
    }

    // First untaken pool name starting at the preferred index; if all are taken, the preferred name
    // with the lowest free numeric suffix.
    private static String firstFree(List<String> pool, int preferred) {
        int n = pool.size();
        // floorMod keeps the start index in 0..n-1 even for a negative preferred value; -1 with 5
        // names starts at 4.
        int start = Math.floorMod(preferred, n);
        for (int i = 0; i < n; i++) {
            String candidate = pool.get((start + i) % n);
            if (!taken.contains(candidate)) return candidate;
        }
        // Suffixes start at 2, so with "Ash" and "Ash 2" taken the next one is "Ash 3".
        String base = pool.get(start);
        int suffix = 2;
        while (taken.contains(base + " " + suffix)) suffix++;
        return base + " " + suffix;
    }
}
