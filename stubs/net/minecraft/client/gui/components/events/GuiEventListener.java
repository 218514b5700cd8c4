// Stand-in for Minecraft's GuiEventListener, written for this project: only what the mod calls.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and keyboard input. Positions are GUI pixels. */
public interface GuiEventListener {
    /** True when the click was taken. {@code button} 0 is the left button. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /** True when the key was taken. Key codes are GLFW numbers. */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** True when the wheel turn was taken; {@code scrollY} is positive for a turn up. */
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
