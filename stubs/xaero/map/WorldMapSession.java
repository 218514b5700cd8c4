// Stand-in for Xaero's World Map WorldMapSession, written for this project: only what the mod calls.
package xaero.map;

/** The world map's state for one connection to a world. */
public class WorldMapSession {
    private final MapProcessor mapProcessor;

    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }
}
