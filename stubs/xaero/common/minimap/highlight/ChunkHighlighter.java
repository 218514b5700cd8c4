// Stand-in for Xaero's Minimap ChunkHighlighter, written for this project.
package xaero.common.minimap.highlight;

/** A highlighter that tints whole chunks. */
public abstract class ChunkHighlighter extends AbstractHighlighter {
    protected ChunkHighlighter(boolean coveringOutsideDiscovered) {
        super(coveringOutsideDiscovered);
    }
}
