// Stand-in for Minecraft's GuiGraphics, written for this project: only what the mod calls.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.chat.Component;

/**
 * Draws GUI elements on a Java2D image, one image pixel per GUI pixel. Colours are ARGB ints.
 * Text is drawn in the colour passed in (component styles are not applied).
 */
public class GuiGraphics {
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphics(BufferedImage image) {
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** Fills the rectangle between the two corners (in either order) with {@code color}. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        int x0 = Math.min(minX, maxX);
        int y0 = Math.min(minY, maxY);
        g.setColor(new Color(color, true));
        g.fillRect(x0, y0, Math.abs(maxX - minX), Math.abs(maxY - minY));
    }

    /** Draws {@code text} with its top-left at x, y; returns the x where the text ends. */
    public int drawString(Font font, String text, int x, int y, int color) {
        // As in the game, a colour with no alpha bits is taken as opaque.
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        g.setFont(font.awtFont);
        g.setColor(new Color(color, true));
        // No drop shadow is drawn, though Minecraft's drawString with these arguments draws one.
        g.drawString(text, x, y + font.ascent());
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    /** Draws {@code text} centred on {@code centerX}. */
    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        drawString(font, s, centerX - font.width(s) / 2, y, color);
    }

    /**
     * Limits drawing to the given rectangle (within any limit already set) until the matching
     * {@link #disableScissor}.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Rectangle area = new Rectangle(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
        if (!scissors.isEmpty()) {
            area = area.intersection(scissors.peek());
        }
        scissors.push(area);
        g.setClip(area);
    }

    /** Drops the last limit set by {@link #enableScissor}. */
    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
    }
}
