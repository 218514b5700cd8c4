// Stand-in for Xaero's Minimap WaypointWorld, written for this project: only what the mod calls.
package xaero.common.minimap.waypoints;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The waypoint sets of one world, by name, and the name of the set currently selected. A new
 * world holds one empty set, {@value #DEFAULT_SET}, and has it selected.
 */
public class WaypointWorld {
    /** Name of the set every world starts with. */
    public static final String DEFAULT_SET = "gui.xaero_default";

    private final Map<String, WaypointSet> sets = new LinkedHashMap<>();
    private String current;

    public WaypointWorld() {
        addSet(DEFAULT_SET);
        current = DEFAULT_SET;
    }

    public Map<String, WaypointSet> getSets() {
        return sets;
    }

    /** Adds an empty set under the name unless one is there already. */
    public void addSet(String name) {
        sets.putIfAbsent(name, new WaypointSet());
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String name) {
        current = name;
    }
}
