// Stand-in for Xaero's Minimap WaypointSet, written for this project: only what the mod calls.
package xaero.common.minimap.waypoints;

import java.util.ArrayList;
import java.util.List;

/** A named group of waypoints in one world. */
public class WaypointSet {
    private final List<Waypoint> list = new ArrayList<>();

    /** The set's waypoints; changes to the list are changes to the set. */
    public List<Waypoint> getList() {
        return list;
    }
}
