// Stand-in for Minecraft's CommonComponents, written for this project: only what the mod calls.
package net.minecraft.network.chat;

/** Shared button texts. No vanilla language file is on the classpath here, so each has its English fallback. */
public final class CommonComponents {
    private CommonComponents() {}

    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
}
