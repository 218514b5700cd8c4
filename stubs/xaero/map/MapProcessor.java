// Stand-in for Xaero's World Map MapProcessor, written for this project: only what the mod calls.
package xaero.map;

import xaero.map.highlight.HighlighterRegistry;

public class MapProcessor {
    private final HighlighterRegistry highlighterRegistry;

    public MapProcessor(HighlighterRegistry highlighterRegistry) {
        this.highlighterRegistry = highlighterRegistry;
    }

    public HighlighterRegistry getHighlighterRegistry() {
        return highlighterRegistry;
    }
}
