// Stand-in for Xaero's Minimap MinimapProcessor, written for this project: only what the mod calls.
package xaero.common.minimap;

import xaero.common.minimap.write.MinimapWriter;

public class MinimapProcessor {
    private final MinimapWriter minimapWriter;

    public MinimapProcessor(MinimapWriter minimapWriter) {
        this.minimapWriter = minimapWriter;
    }

    public MinimapWriter getMinimapWriter() {
        return minimapWriter;
    }
}
