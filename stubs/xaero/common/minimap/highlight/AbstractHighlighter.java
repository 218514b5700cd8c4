// Stand-in for Xaero's Minimap AbstractHighlighter, written for this project: only what the mod and the stand-in game call.
package xaero.common.minimap.highlight;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;

/** Answers which chunks the minimap tints, and with what colours. */
public abstract class AbstractHighlighter {
    /** Whether the highlights also cover chunks the player has not explored. */
    protected final boolean coveringOutsideDiscovered;

    /**
     * Reused result of {@link #getColors}: the chunk's centre colour, then its four edges
     * (top, right, bottom, left), each 0xRRGGBBAA.
     */
    protected final int[] resultStore = new int[5];

    protected AbstractHighlighter(boolean coveringOutsideDiscovered) {
        this.coveringOutsideDiscovered = coveringOutsideDiscovered;
    }

    public abstract boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ);

    public abstract boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    /** The chunk's colours laid out as in {@link #resultStore}, or null for none. */
    protected abstract int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract void addChunkHighlightTooltips(InfoDisplayCompiler compiler, ResourceKey<Level> dimension,
            int chunkX, int chunkZ, int sectionY);

    /** The chunk's colours when it is highlit, else null; what the minimap draws. */
    public int[] getChunkHighlitColor(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (!chunkIsHighlit(dimension, chunkX, chunkZ)) {
            return null;
        }
        return getColors(dimension, chunkX, chunkZ);
    }
}
