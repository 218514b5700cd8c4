// Stand-in for Xaero's Minimap Waypoint, written for this project: only what the mod and the stand-in game call.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointColor;

/** A named, coloured marker at a block position. */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final String symbol;
    private final WaypointColor color;

    public Waypoint(int x, int y, int z, String name, String symbol, WaypointColor color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.symbol = symbol;
        this.color = color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getName() {
        return name;
    }

    /** The short text drawn on the marker. */
    public String getSymbol() {
        return symbol;
    }

    public WaypointColor getWaypointColor() {
        return color;
    }
}
