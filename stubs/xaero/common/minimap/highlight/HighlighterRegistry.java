// Stand-in for Xaero's Minimap HighlighterRegistry, written for this project: only what the mod and the stand-in game call.
package xaero.common.minimap.highlight;

import java.util.ArrayList;
import java.util.List;

/** The highlighters the minimap asks for chunk colours. */
public class HighlighterRegistry {
    // The mod reaches this private field by reflection, under this name, and may replace the list.
    private List<AbstractHighlighter> highlighters = new ArrayList<>();

    /** The current list of highlighters. */
    public List<AbstractHighlighter> getHighlighters() {
        return highlighters;
    }
}
