// Stand-in for Xaero's Minimap MinimapWriter, written for this project: only what the mod calls.
package xaero.common.minimap.write;

import xaero.common.minimap.highlight.DimensionHighlighterHandler;
import xaero.common.minimap.highlight.HighlighterRegistry;

/** Writes the minimap's chunk picture; it reads chunk highlights from its registry. */
public class MinimapWriter {
    // The mod reaches this private field by reflection, under this name.
    private final HighlighterRegistry highlighterRegistry;
    private final DimensionHighlighterHandler dimensionHighlightHandler = new DimensionHighlighterHandler();

    public MinimapWriter(HighlighterRegistry highlighterRegistry) {
        this.highlighterRegistry = highlighterRegistry;
    }

    public DimensionHighlighterHandler getDimensionHighlightHandler() {
        return dimensionHighlightHandler;
    }
}
