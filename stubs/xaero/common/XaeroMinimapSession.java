// Stand-in for Xaero's Minimap XaeroMinimapSession, written for this project: only what the mod and the stand-in game call.
package xaero.common;

import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.waypoints.WaypointsManager;

/** The minimap's state for one connection to a world. */
public class XaeroMinimapSession {
    private static volatile XaeroMinimapSession current;

    private final MinimapProcessor minimapProcessor;
    private final WaypointsManager waypointsManager;

    public XaeroMinimapSession(MinimapProcessor minimapProcessor, WaypointsManager waypointsManager) {
        this.minimapProcessor = minimapProcessor;
        this.waypointsManager = waypointsManager;
    }

    /** The session of the world the client is in, or null outside a world. */
    public static XaeroMinimapSession getCurrentSession() {
        return current;
    }

    /** Stand-in only: the stand-in game sets the session when the player joins and clears it on leaving. */
    public static void standInSetCurrentSession(XaeroMinimapSession session) {
        current = session;
    }

    public MinimapProcessor getMinimapProcessor() {
        return minimapProcessor;
    }

    public WaypointsManager getWaypointsManager() {
        return waypointsManager;
    }
}
