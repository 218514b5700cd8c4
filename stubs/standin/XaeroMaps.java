// Stand-in for what Xaero's Minimap and World Map do on the client when a world is joined and left,
// written for this project: each opens its session for the world (the minimap's writer with its
// highlighter registry and the world's waypoints; the world map's processor with its registry) and
// drops it on leaving.
package standin;

import dev.architectury.platform.Platform;

import java.util.List;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.highlight.HighlighterRegistry;
import xaero.common.minimap.waypoints.WaypointWorld;
import xaero.common.minimap.waypoints.WaypointsManager;
import xaero.common.minimap.write.MinimapWriter;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.core.XaeroWorldMapCore;

/** The sessions of the installed Xaero maps for the world the player is in. */
final class XaeroMaps {
    /** The minimap writer's registry; the writer keeps it private, the minimap reads it each frame. */
    private static HighlighterRegistry minimapRegistry;

    private XaeroMaps() {}

    static boolean minimap() {
        return Platform.isModLoaded("xaerominimap");
    }

    static boolean worldMap() {
        return Platform.isModLoaded("xaeroworldmap");
    }

    /** The player has joined a world: a session per installed map, with a fresh waypoint world. */
    static void join() {
        // The waypoint world starts empty on every join, unlike Xaero's Minimap, which keeps
        // waypoints per world on disk.
        if (minimap()) {
            minimapRegistry = new HighlighterRegistry();
            WaypointsManager waypoints = new WaypointsManager();
            waypoints.standInSetCurrentWorld(new WaypointWorld());
            XaeroMinimapSession.standInSetCurrentSession(new XaeroMinimapSession(
                    new MinimapProcessor(new MinimapWriter(minimapRegistry)), waypoints));
        }
        if (worldMap()) {
            XaeroWorldMapCore.currentSession = new WorldMapSession(
                    new MapProcessor(new xaero.map.highlight.HighlighterRegistry()));
        }
    }

    /** The player has left: the sessions close. */
    static void quit() {
        XaeroMinimapSession.standInSetCurrentSession(null);
        XaeroWorldMapCore.currentSession = null;
        minimapRegistry = null;
    }

    /** What the minimap asks for chunk colours now; empty without a session. */
    static List<xaero.common.minimap.highlight.AbstractHighlighter> minimapHighlighters() {
        return minimapRegistry == null ? List.of() : List.copyOf(minimapRegistry.getHighlighters());
    }

    /** What the world map asks for chunk colours now; empty without a session. */
    static List<xaero.map.highlight.AbstractHighlighter> worldMapHighlighters() {
        WorldMapSession session = XaeroWorldMapCore.currentSession;
        return session == null ? List.of()
                : List.copyOf(session.getMapProcessor().getHighlighterRegistry().getHighlighters());
    }

    /** The waypoint world of the current minimap session, or null. */
    static WaypointWorld waypointWorld() {
        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        return session == null ? null : session.getWaypointsManager().getCurrentWorld();
    }
}
