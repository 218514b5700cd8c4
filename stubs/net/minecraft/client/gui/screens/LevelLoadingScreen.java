// Stand-in for Minecraft's LevelLoadingScreen, written for this project: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Shown while the spawn chunks generate: the progress in percent over a map with one square per
 * chunk of the spawn area.
 */
public class LevelLoadingScreen extends Screen {
    private final StoringChunkProgressListener progressListener;

    public LevelLoadingScreen(StoringChunkProgressListener progressListener) {
        super(Component.empty());
        this.progressListener = progressListener;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        int centerY = height / 2;
        renderChunks(guiGraphics, progressListener, centerX, centerY, 2, 0);
        int progress = Math.max(0, Math.min(100, progressListener.getProgress()));
        int textY = centerY - progressListener.getDiameter() - font.lineHeight - 4;
        guiGraphics.drawCenteredString(font, Component.literal(progress + "%"), centerX, textY, 0xFFFFFF);
    }

    /**
     * Draws the chunk map centred on centerX, centerY: a square of pixelSize per chunk with
     * pixelMargin between squares, coloured by how far the chunk has generated.
     */
    public static void renderChunks(GuiGraphics guiGraphics, StoringChunkProgressListener progressListener,
                                    int centerX, int centerY, int pixelSize, int pixelMargin) {
        int step = pixelSize + pixelMargin;
        int diameter = progressListener.getDiameter();
        int size = diameter * step - pixelMargin;
        int left = centerX - size / 2;
        int top = centerY - size / 2;
        for (int x = 0; x < diameter; x++) {
            for (int z = 0; z < diameter; z++) {
                int px = left + x * step;
                int pz = top + z * step;
                guiGraphics.fill(px, pz, px + pixelSize, pz + pixelSize, colorOf(progressListener, x, z));
            }
        }
    }

    /**
     * Black for a chunk not started; otherwise a grey from dark (just started) to white (full),
     * in step with how far along the generation order its status is.
     */
    private static int colorOf(StoringChunkProgressListener progressListener, int x, int z) {
        ChunkStatus status = progressListener.getStatus(x, z);
        if (status == null) {
            return 0xFF000000;
        }
        // A grey ramp; the game gives each status its own fixed colour.
        int grey = 0x54 + (0xFF - 0x54) * status.getIndex() / ChunkStatus.FULL.getIndex();
        return 0xFF000000 | grey << 16 | grey << 8 | grey;
    }
}
