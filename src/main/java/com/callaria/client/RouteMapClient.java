package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.network.RouteMapPayload;
import com.callaria.route.AreaRegions;
import com.callaria.route.ZonePaint;

import dev.architectury.platform.Platform;

/**
 * The client's copy of the server's route geometry (from {@link RouteMapPayload}).
 * Holds the raw city/route points plus the area index built over them; the
 * tinting is delegated to {@link ZonePaint}.
 */
public final class RouteMapClient {

    private RouteMapClient() {}

    private static volatile int[] cityX = new int[0], cityZ = new int[0], rax = new int[0],
            raz = new int[0], rbx = new int[0], rbz = new int[0];
    private static volatile AreaRegions regions =
            AreaRegions.ofArrays(new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]);
    private static volatile int version;

    /** Bumped on every update or reload; the world-map highlighter uses it as its
     *  region hash, so a bump forces a re-read. */
    public static int version() {
        return version;
    }

    public static void update(RouteMapPayload payload) {
        // Drop the baked-map state before taking the new route geometry.
        Gen2MapClient.clear();

        long[] packedCities = payload.cities();
        int[] cx = new int[packedCities.length], cz = new int[packedCities.length];
        for (int i = 0; i < packedCities.length; i++) {
            cx[i] = RouteMapPayload.unpackX(packedCities[i]);
            cz[i] = RouteMapPayload.unpackZ(packedCities[i]);
        }
        long[] packedRoutes = payload.routes();
        // Routes arrive as from/to pairs, so an odd trailing entry is dropped.
        int segments = packedRoutes.length / 2;
        int[] ax = new int[segments], az = new int[segments], bx = new int[segments], bz = new int[segments];
        for (int i = 0; i < segments; i++) {
            long from = packedRoutes[i * 2], to = packedRoutes[i * 2 + 1];
            ax[i] = RouteMapPayload.unpackX(from);
            az[i] = RouteMapPayload.unpackZ(from);
            bx[i] = RouteMapPayload.unpackX(to);
            bz[i] = RouteMapPayload.unpackZ(to);
        }
        // Each field is volatile and assigned separately, so a render-thread reader can briefly
        // see a mix of old and new arrays until every assignment is done.
        cityX = cx;
        cityZ = cz;
        rax = ax;
        raz = az;
        rbx = bx;
        rbz = bz;
        regions = AreaRegions.ofArrays(cx, cz, ax, az, bx, bz);
        // The version bump comes last, so the world-map region hash changes only once the new
        // geometry and index are in place.
        version++;
        Routes.LOGGER.info("[Routes] Client route-map received: {} cities, {} routes (Xaero chunk-paint data).",
                cx.length, segments);
    }

    public static boolean hasData() {
        // Empty arrays, with no baked map, mean there is nothing to paint.
        return cityX.length > 0 || rax.length > 0 || Gen2MapClient.hasData();
    }

    /**
     * ARGB tint for a chunk, or 0 when it is unpainted. A baked map colour takes
     * priority; otherwise the zone category picks the configured colour and opacity.
     */
    public static int colorAt(int chunkX, int chunkZ) {
        int baked = Gen2MapClient.colorAt(chunkX, chunkZ);
        if (baked != 0) {
            return baked;
        }
        ZonePaint.Hit hit = ZonePaint.hitAt(chunkX, chunkZ, cityX, cityZ, rax, raz, rbx, rbz);
        RoutesConfig cfg = Routes.cfg();
        return switch (hit.category()) {
            case CITY -> withOpacity(cfg.map_color_city.rgb, cfg.chunk_paint_city_opacity);
            case ROUTE -> withOpacity(cfg.map_color_route.rgb, cfg.chunk_paint_route_opacity);
            // An AREA hit is tinted only when the area index finds a region for the chunk.
            // WILD means no region.
            case AREA -> regions.regionOf(chunkX, chunkZ) != AreaRegions.WILD
                    ? withOpacity(cfg.map_color_area.rgb, cfg.chunk_paint_area_opacity) : 0;
        };
    }

    private static int withOpacity(int rgb, int percent) {
        // The percentage is clamped to 0..100 and scaled to 0..255, so 50 gives 127. At zero alpha
        // the result is 0, which means unpainted, not a transparent colour.
        int alpha = Math.max(0, Math.min(100, percent)) * 255 / 100;
        return alpha == 0 ? 0 : (alpha << 24) | rgb;
    }

    /** Bumps {@link #version} and requests a minimap refresh. */
    public static void bumpVersion() {
        version++;
        refreshMinimap();
    }

    /** Asks the Xaero minimap integration to refresh, when the minimap is installed. */
    public static void refreshMinimap() {
        if (Platform.isModLoaded("xaerominimap")) {
            XaeroChunkPaint.requestRefresh();
        }
    }

    /** Rebuilds the area index from the current geometry. */
    public static void reload() {
        regions = AreaRegions.ofArrays(cityX, cityZ, rax, raz, rbx, rbz);
        version++;
    }

    /** Tint in Xaero's {@code 0xRRGGBBAA} format. */
    public static int xaeroColorAt(int chunkX, int chunkZ) {
        int argb = colorAt(chunkX, chunkZ);
        // ARGB becomes RGBA by rotating the alpha byte to the bottom. For example 0x80112233
        // becomes 0x11223380.
        return argb == 0 ? 0 : ((argb << 8) | (argb >>> 24));
    }
}
