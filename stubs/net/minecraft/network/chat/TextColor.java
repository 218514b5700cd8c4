// Stand-in for Minecraft's TextColor, written for this project: only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A text colour as 0xRRGGBB. */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    public static TextColor fromRgb(int color) {
        return new TextColor(color & 0xFFFFFF);
    }

    /** The colour of a colour formatting, or null for a format such as bold. */
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor()) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && other.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // This is always hex. Minecraft names the legacy colours, as in "red".
        return String.format("#%06X", value);
    }
}
