// Stand-in for Minecraft's ChatFormatting, written for this project: only what the mod calls.
package net.minecraft;

/** The chat colours and formats the mod uses, with Minecraft's colour values. */
public enum ChatFormatting {
    DARK_AQUA(0x00AAAA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    /** The colour as 0xRRGGBB, or null for a format. */
    public Integer getColor() {
        return color;
    }
}
