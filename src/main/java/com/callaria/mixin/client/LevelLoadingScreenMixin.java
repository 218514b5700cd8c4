package com.callaria.mixin.client;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.server.level.progress.StoringChunkProgressListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LevelLoadingScreen.class)
public abstract class LevelLoadingScreenMixin {

    /**
     * Replaces the single chunk-progress map with two copies of it drawn side by side, joined
     * by a road that fills left to right with the loading progress.
     */
    @Redirect(
            method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/LevelLoadingScreen;renderChunks(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/server/level/progress/StoringChunkProgressListener;IIII)V"))
    private void routes$twinTownsWithRoad(GuiGraphics context, StoringChunkProgressListener tracker,
                                          int centerX, int centerY, int pixelSize, int pixelMargin) {
        // Half-width of a single map, at least 8 px.
        int mapRadius = Math.max(8, (tracker.getDiameter() * (pixelSize + pixelMargin)) / 2);
        // The gap sets both the spacing of the two maps and the road length; the road spans gap
        // plus 2 px on each side, so 48 px at gap 44.
        int gap = 44;                                           // px between the two towns
        // Each map centre sits its radius plus half the gap from the screen centre, so the inner
        // edges are exactly gap apart.
        int offset = mapRadius + gap / 2;
        LevelLoadingScreen.renderChunks(context, tracker, centerX - offset, centerY, pixelSize, pixelMargin);
        LevelLoadingScreen.renderChunks(context, tracker, centerX + offset, centerY, pixelSize, pixelMargin);

        // --- Progress road between the towns ---
        int roadMinX = centerX - gap / 2 - 2;
        int roadMaxX = centerX + gap / 2 + 2;
        int width = roadMaxX - roadMinX;
        // Clamped to 0..100 so the filled length never runs past the road or goes negative.
        int pct = Math.max(0, Math.min(100, tracker.getProgress()));
        // Multiply before dividing to keep integer precision: width 48 at 50% gives 24 px.
        int filled = width * pct / 100;

        // Faint dotted track.
        for (int x = roadMinX; x < roadMaxX; x += 4) {
            context.fill(x, centerY, x + 1, centerY + 1, 0x50FFFFFF);
        }
        if (filled > 0) {
            context.fill(roadMinX, centerY - 1, roadMinX + filled, centerY + 2, 0xFFB08A55); // tan road
            // The light needs at least 2 filled px to sit inside the road, and is dropped once
            // loading is complete.
            if (filled > 2 && pct < 100) {
                // Blinking light at the advancing edge.
                boolean blink = (Util.getMillis() / 300L) % 2L == 0L;
                // Toggles every 300 ms; the off state repaints in road tan so it blends in.
                context.fill(roadMinX + filled - 2, centerY - 1, roadMinX + filled, centerY + 2,
                        blink ? 0xFFFFD966 : 0xFFB08A55);
            }
        }
    }
}
