package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.config.WorldRulesSetup;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/** {@code /routesmap}: chunk paint on or off, the per-category opacity and colour, and how
 *  waypoints are grouped. Each setter saves the change and returns a confirmation line. */
public final class MapSettingsCommand {

    /** The command literal. */
    public static final String LITERAL = "routesmap";

    /** The config fields this command writes. */
    private static final String[] OWNED = {
            "xaero_chunk_paint",
            "chunk_paint_city_opacity", "chunk_paint_route_opacity", "chunk_paint_area_opacity",
            "map_color_city", "map_color_route", "map_color_area",
            "waypoint_grouping",
    };

    private MapSettingsCommand() {}

    /** Opens the map settings screen on the client thread. */
    public static void openScreen() {
        Minecraft client = Minecraft.getInstance();
        // Queued on the client thread, since a command may run off it.
        client.tell(() -> client.setScreen(new MapSettingsScreen()));
    }

    /** A map layer. */
    public enum Category {
        CITY("City"), ROUTE("Route"), AREA("Area");

        public final String label;
        Category(String label) { this.label = label; }
    }

    public static String paint(boolean on) {
        Routes.cfg().xaero_chunk_paint = on;
        persist();
        // Paint changes refresh the minimap instead of bumping the map version.
        RouteMapClient.refreshMinimap();
        return "[Routes] Chunk paint " + (on ? "on" : "off");
    }

    /** Sets the opacity of {@code which}, clamped to 0..100. */
    public static String opacity(Category which, int percent) {
        // Clamped before storing, so a hand-typed value outside 0..100 never reaches the config.
        int v = Math.max(0, Math.min(100, percent));
        RoutesConfig cfg = Routes.cfg();
        switch (which) {
            case CITY -> cfg.chunk_paint_city_opacity = v;
            case ROUTE -> cfg.chunk_paint_route_opacity = v;
            case AREA -> cfg.chunk_paint_area_opacity = v;
        }
        // 0 hides the category.
        return apply(which.label + " opacity " + v + "%"
                + (v == 0 ? " — that category is now hidden" : ""));
    }

    public static String colour(Category which, RoutesConfig.MapColor colour) {
        RoutesConfig cfg = Routes.cfg();
        switch (which) {
            case CITY -> cfg.map_color_city = colour;
            case ROUTE -> cfg.map_color_route = colour;
            case AREA -> cfg.map_color_area = colour;
        }
        // Enum names lowercase under Locale.ROOT so the text does not change with the user's
        // locale.
        return apply(which.label + " colour " + colour.name().toLowerCase(Locale.ROOT)
                + " — waypoints follow it on the next world join");
    }

    /**
     * Saves but does not bump the map version; only the waypoint filing changes.
     */
    public static String grouping(RoutesConfig.WaypointGrouping mode) {
        Routes.cfg().waypoint_grouping = mode;
        persist();
        return "[Routes] Waypoint grouping " + mode.name().toLowerCase(Locale.ROOT)
                + " — existing waypoints are refiled as they are rediscovered";
    }

    public static String list() {
        RoutesConfig c = Routes.cfg();
        return "Map display — paint " + (c.xaero_chunk_paint ? "on" : "off")
                + "; opacity city " + c.chunk_paint_city_opacity + "%"
                + ", route " + c.chunk_paint_route_opacity + "%"
                + ", area " + c.chunk_paint_area_opacity + "%"
                + "; colour city " + c.map_color_city.name().toLowerCase(Locale.ROOT)
                + ", route " + c.map_color_route.name().toLowerCase(Locale.ROOT)
                + ", area " + c.map_color_area.name().toLowerCase(Locale.ROOT)
                + "; waypoints " + c.waypoint_grouping.name().toLowerCase(Locale.ROOT);
    }

    /** The tail every setter shares: save, nudge the map painter, and prefix the message. */
    private static String apply(String message) {
        persist();
        RouteMapClient.bumpVersion();
        return "[Routes] " + message;
    }

    /** Stores the owned fields as a global preference, or saves the config file when that is not
     *  done. */
    private static void persist() {
        // The config file is saved only when the global store reports false.
        if (!WorldRulesSetup.rememberGlobalPreference(OWNED)) Routes.configHolder().save();
    }
}
