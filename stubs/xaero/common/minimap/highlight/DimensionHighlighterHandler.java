// Stand-in for Xaero's Minimap DimensionHighlighterHandler, written for this project: only what the mod calls.
package xaero.common.minimap.highlight;

/** Caches chunk highlights for the minimap; a refresh request makes it read them again. */
public class DimensionHighlighterHandler {
    private int refreshRequests;

    public synchronized void requestRefresh() {
        // Requests are only counted here and nothing reads the count, so unlike the real handler,
        // no highlights are read again.
        refreshRequests++;
    }
}
