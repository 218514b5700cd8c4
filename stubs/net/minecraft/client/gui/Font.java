// Stand-in for Minecraft's Font, written for this project: only what the mod calls.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Text metrics and glyphs for the GUI. Minecraft's bitmap font is not available, so this uses the
 * Java2D sans-serif font at 8 px; widths and the line height come from its metrics.
 */
public class Font {
    public final int lineHeight;

    final java.awt.Font awtFont;
    private final FontMetrics metrics;

    public Font() {
        this.awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        this.metrics = g.getFontMetrics(awtFont);
        g.dispose();
        this.lineHeight = metrics.getHeight();
    }

    /** Width in GUI pixels of {@code text} drawn in this font. */
    public int width(String text) {
        return metrics.stringWidth(text);
    }

    /** Distance from the top of a line to the text baseline. */
    int ascent() {
        return metrics.getAscent();
    }
}
