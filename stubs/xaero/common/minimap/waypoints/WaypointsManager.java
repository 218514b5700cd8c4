// Stand-in for Xaero's Minimap WaypointsManager, written for this project: only what the mod calls.
package xaero.common.minimap.waypoints;

/** Finds the waypoint world for where the player is. */
public class WaypointsManager {
    private volatile WaypointWorld currentWorld;

    /** The waypoint world of the player's world and dimension, or null while there is none. */
    public WaypointWorld getCurrentWorld() {
        return currentWorld;
    }

    /** Stand-in only: the stand-in game sets the world when the player enters one. */
    public void standInSetCurrentWorld(WaypointWorld world) {
        currentWorld = world;
    }
}
