package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.network.WaypointDiscoveredPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointSet;
import xaero.common.minimap.waypoints.WaypointWorld;
import xaero.hud.minimap.waypoint.WaypointColor;

/**
 * Writes settlement / route / area label waypoints into the current world's Xaero
 * waypoint sets — one set per category (or a single shared set, depending on the
 * {@code waypoint_grouping} config), with per-category colours.
 * <p>
 * While the world's current set is still Xaero's {@code gui.xaero_default}, the settlement set is
 * selected as current once it exists; a set the player chose is left alone.
 *
 * <p>Additions are deduplicated by coordinate across all sets. The Xaero session/world may not
 * exist yet when a label arrives; such labels are queued and flushed from the client tick.
 */
public final class XaeroWaypoints {
    private XaeroWaypoints() {}

    /** A queued label: name + position + the map-label category it belongs to. */
    private record Pending(String name, int x, int y, int z, byte category) {}

    /** Waypoints received before the Xaero session/world is available. */
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();

    /** Xaero's built-in default set. */
    private static final String XAERO_DEFAULT_SET = "gui.xaero_default";
    /** Whether the current set has been settled for this world yet (reset on disconnect). */
    private static boolean setSelected;

    /** Writes a label as a Xaero waypoint now, or queues it if the session isn't ready. */
    public static void add(String name, int x, int y, int z, byte category) {
        if (!tryAdd(name, x, y, z, category)) PENDING.add(new Pending(name, x, y, z, category));
    }

    /**
     * Selects our own settlement set as current while Xaero's default set is still selected.
     * Leaves {@code setSelected} false when the session, world or our set isn't there yet, so it
     * is retried on the next call.
     */
    private static void selectModSet() {
        if (setSelected) return;
        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        if (session == null) return;
        WaypointWorld world = session.getWaypointsManager().getCurrentWorld();
        if (world == null) return;
        // already off Xaero's default → a set was chosen; leave it alone.
        if (!XAERO_DEFAULT_SET.equals(world.getCurrent())) { setSelected = true; return; }
        // Category 0 maps to "Settlements", or to the shared set under ALL_IN_ONE, so this follows
        // the grouping config.
        String target = setNameFor(WaypointDiscoveredPayload.CATEGORY_CITY); // our own set (the configured grouping applies)
        // Selection waits until the first label has created our set; switching to a missing set
        // would point Xaero at nothing.
        if (world.getSets().get(target) == null) return; // our set not created yet — retry later
        world.setCurrent(target);
        setSelected = true;
    }

    /** Clears the per-world selection and any stale queued labels (call on server disconnect). */
    public static void onDisconnect() {
        setSelected = false;
        // Queued labels belong to the old world; keeping them would write them into the next
        // world's sets.
        PENDING.clear();
    }

    /** Flushes any queued labels now that the Xaero world may exist. Run from the client tick. */
    public static void flushPending() {
        selectModSet();
        if (PENDING.isEmpty()) return;
        // Failures go to a side list and are re-added only after the loop; re-adding inside the
        // loop would make poll() return them again forever while Xaero is unavailable.
        List<Pending> requeue = new ArrayList<>();
        Pending p;
        while ((p = PENDING.poll()) != null) {
            if (!tryAdd(p.name(), p.x(), p.y(), p.z(), p.category())) requeue.add(p);
        }
        PENDING.addAll(requeue);
    }

    /** The Xaero colour for a category, read from the map-colour config; AQUA if the name is unknown. */
    private static WaypointColor colorFor(byte category) {
        RoutesConfig.MapColor color = switch (category) {
            case WaypointDiscoveredPayload.CATEGORY_CITY -> Routes.cfg().map_color_city;
            case WaypointDiscoveredPayload.CATEGORY_ROUTE -> Routes.cfg().map_color_route;
            default -> Routes.cfg().map_color_area;
        };
        try {
            // valueOf matches the exact enum constant name, so a mis-cased or misspelled config
            // value falls back to AQUA.
            return WaypointColor.valueOf(color.xaeroColor);
        } catch (IllegalArgumentException e) {
            return WaypointColor.AQUA;
        }
    }

    /** The single shared set name used when {@code waypoint_grouping = ALL_IN_ONE}. */
    private static final String ALL_SET = "Routes Mod (all)";

    /** The Xaero waypoint set name this label belongs to. */
    private static String setNameFor(byte category) {
        if (Routes.cfg().waypoint_grouping == RoutesConfig.WaypointGrouping.ALL_IN_ONE) return ALL_SET;
        return switch (category) {
            case WaypointDiscoveredPayload.CATEGORY_CITY -> "Settlements";
            case WaypointDiscoveredPayload.CATEGORY_ROUTE -> "Routes";
            default -> "Areas";
        };
    }

    /** The (lazily created) per-category set for the current world, or null if unavailable. */
    private static WaypointSet setFor(WaypointWorld world, byte category) {
        String name = setNameFor(category);
        WaypointSet set = world.getSets().get(name);
        if (set == null) {
            // addSet is followed by a fresh lookup because only the map entry is read; if the add
            // did not take, null is returned and the label stays queued.
            world.addSet(name);
            set = world.getSets().get(name);
        }
        return set;
    }

    /**
     * Attempts to write a waypoint now. Returns true once done (or once it's known to already
     * exist); false if the Xaero session/world isn't available yet.
     */
    private static boolean tryAdd(String name, int x, int y, int z, byte category) {
        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        if (session == null) return false;
        WaypointWorld world = session.getWaypointsManager().getCurrentWorld();
        if (world == null) return false;
        WaypointSet set = setFor(world, category);
        if (set == null) return false;

        // Already labelled here — don't duplicate.
        // Check across ALL sets, not just this one: if the grouping mode changes (split <->
        // all-in-one), the same place must not be added a second time under the new set.
        for (WaypointSet other : world.getSets().values()) {
            if (other == null) continue;
            for (Waypoint existing : other.getList()) {
                // Matches on x and z only, so two labels at the same column but different heights
                // count as one.
                if (existing.getX() == x && existing.getZ() == z) return true;
            }
        }

        // The symbol is the first character upper-cased, so "oakvale" shows "O"; an empty name
        // gets "W".
        String symbol = name.isEmpty() ? "W" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        set.getList().add(new Waypoint(x, y, z, name, symbol, colorFor(category)));
        return true;
    }
}
