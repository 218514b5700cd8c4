// Stand-in for Xaero's Minimap WaypointColor, written for this project: the colours the mod names.
package xaero.hud.minimap.waypoint;

/** A waypoint's colour, named like Minecraft's chat colours. */
public enum WaypointColor {
    /**
     * This has only the colours the mod names, so the ordinals can differ from the real enum's.
     */
    DARK_AQUA,
    GOLD,
    BLUE,
    GREEN,
    AQUA,
    RED,
    PURPLE,
    YELLOW,
    WHITE
}
