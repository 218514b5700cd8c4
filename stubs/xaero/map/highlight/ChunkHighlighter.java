// Stand-in for Xaero's World Map ChunkHighlighter, written for this project.
package xaero.map.highlight;

/** A highlighter that tints whole chunks. */
public abstract class ChunkHighlighter extends AbstractHighlighter {
    protected ChunkHighlighter(boolean coveringOutsideDiscovered) {
        super(coveringOutsideDiscovered);
    }
}
