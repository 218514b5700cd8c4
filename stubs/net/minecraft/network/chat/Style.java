// Stand-in for Minecraft's Style, written for this project: only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How a piece of text looks: colour and bold. Immutable; each change returns a new style. */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final Boolean bold;

    private Style(TextColor color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold);
    }

    /** This style with a colour or format applied. */
    public Style applyFormat(ChatFormatting formatting) {
        if (formatting == ChatFormatting.BOLD) {
            return new Style(color, true);
        }
        // Other non-colour formats, italic for one, clear the colour here, where Minecraft keeps
        // it.
        return new Style(TextColor.fromLegacyFormat(formatting), bold);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + "}";
    }
}
