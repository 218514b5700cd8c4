package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.gen2.Gen2Areas;
import com.callaria.gen2.Gen2Map;
import com.callaria.gen2.Gen2ZoneOverrides;
import com.callaria.network.Gen2MapPayload;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/**
 * Client side of the gen-2 map overlay: holds the synced painted chunks and the authored overrides,
 * and resolves the paint colour of each chunk from their merged view.
 */
public final class Gen2MapClient {
    // Painted layer as last received; a partial update copies its entries onto it.
    private static volatile HashMap<Long, Byte> chunks = new HashMap<>();
    private static volatile HashMap<Long, Byte> overrides = new HashMap<>();

    // Painted layer with the authored overrides applied. Rebuilt on every change so a lookup
    // never has to merge.
    private static volatile Long2ByteOpenHashMap effective = merge(Map.of(), Map.of());

    /** Returned for a chunk with no entry in the merged view. */
    private static final byte ABSENT = -128;

    /** Region index over the painted and authored layers, used for the area colour. */
    private static volatile Gen2Areas areas = new Gen2Areas(new HashMap<>());

    private Gen2MapClient() {}

    public static void update(Gen2MapPayload payload) {
        // A full payload starts from nothing; a partial one copies the current map so later chunks
        // overwrite earlier ones.
        HashMap<Long, Byte> next = payload.full() ? new HashMap<>() : new HashMap<>(chunks);
        long[] chunkIds = payload.chunks();
        byte[] kinds = payload.kinds();
        // Stops at the shorter array, so unmatched ids or kinds are dropped.
        for (int i = 0; i < chunkIds.length && i < kinds.length; i++) next.put(chunkIds[i], kinds[i]);
        chunks = next;

        if (payload.hasOverrides()) {
            // The previous override set is replaced only when the payload carries one.
            HashMap<Long, Byte> authored = new HashMap<>();
            long[] overrideChunks = payload.overrideChunks();
            byte[] overrideKinds = payload.overrideKinds();
            for (int i = 0; i < overrideChunks.length && i < overrideKinds.length; i++)
                authored.put(overrideChunks[i], overrideKinds[i]);
            overrides = authored;
        }

        // Rebuild the merged view and the region index from both layers.
        effective = merge(next, overrides);
        areas = new Gen2Areas(next, overrides);
        // Tells the map painter to redraw after both views are replaced.
        RouteMapClient.bumpVersion();
    }

    /** Painted chunks overlaid by the authored ones; an authored kind of -1 erases the chunk. */
    private static Long2ByteOpenHashMap merge(Map<Long, Byte> painted, Map<Long, Byte> authored) {
        // Sized for the worst case of no key overlap.
        Long2ByteOpenHashMap out = new Long2ByteOpenHashMap(painted.size() + authored.size());
        out.defaultReturnValue(ABSENT);
        for (Map.Entry<Long, Byte> e : painted.entrySet())
            out.put(e.getKey().longValue(), e.getValue().byteValue());
        // Applied after the painted layer so authored entries win.
        for (Map.Entry<Long, Byte> e : authored.entrySet()) {
            if (e.getValue().byteValue() == Gen2ZoneOverrides.KIND_NONE) out.remove(e.getKey().longValue());
            else out.put(e.getKey().longValue(), e.getValue().byteValue());
        }
        return out;
    }

    /** Merged kind at a chunk, or {@link #ABSENT}. */
    private static byte resolve(int chunkX, int chunkZ) {
        return effective.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * Areas is not reset here, and each map is swapped only when non-empty.
     */
    public static void clear() {
        if (!chunks.isEmpty()) chunks = new HashMap<>();
        if (!overrides.isEmpty()) overrides = new HashMap<>();
        if (!effective.isEmpty()) effective = merge(Map.of(), Map.of());
    }

    public static boolean hasData() {
        return !chunks.isEmpty();
    }

    /** Painted chunks take their kind's colour; unpainted chunks next to a route take the route
     *  colour, and those inside a region the area colour. */
    public static int colorAt(int chunkX, int chunkZ) {
        byte kind = resolve(chunkX, chunkZ);
        RoutesConfig cfg = Routes.cfg();
        if (kind != ABSENT) {
            // Kind 5 is a city chunk; every other painted kind draws as route.
            return kind == Gen2Map.KIND_CITY
                ? withOpacity(cfg.map_color_city.rgb, cfg.chunk_paint_city_opacity)
                : withOpacity(cfg.map_color_route.rgb, cfg.chunk_paint_route_opacity);
        }
        // With no painted data at all, the neighbour and region checks are skipped.
        if (chunks.isEmpty()) return 0;
        if (touchesRoute(chunkX, chunkZ)) {
            return withOpacity(cfg.map_color_route.rgb, cfg.chunk_paint_route_opacity);
        }
        // An unpainted chunk inside any region draws the area colour.
        if (areas.regionOf(chunkX, chunkZ) != Gen2Areas.WILD) {
            return withOpacity(cfg.map_color_area.rgb, cfg.chunk_paint_area_opacity);
        }
        return 0;
    }

    /**
     * Whether any of this chunk's 8 neighbours is painted with a non-city kind.
     */
    private static boolean touchesRoute(int chunkX, int chunkZ) {
        // Up to eight lookups per chunk, each a single primitive map get.
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                byte kind = resolve(chunkX + dx, chunkZ + dz);
                if (kind != ABSENT && kind != Gen2Map.KIND_CITY) return true;   // a route, not city
            }
        return false;
    }

    /** Blend a 0xRRGGBB colour to ARGB at {@code percent}% opacity. Zero is fully transparent, so a
     *  category can be hidden without losing its colour setting. */
    private static int withOpacity(int rgb, int percent) {
        // Percent is clamped, then scaled down; e.g. 50% gives 127, and 1% gives 2.
        int alpha = Math.max(0, Math.min(100, percent)) * 255 / 100;
        // The rgb must already have a zero top byte, or it mixes into alpha.
        return alpha == 0 ? 0 : (alpha << 24) | rgb;
    }
}
