// Stand-in for Minecraft's ContainerEventHandler, written for this project: only what the mod calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

/**
 * A listener holding child listeners: clicks go to the first child that takes them (which then
 * gets the focus), keys and typed characters to the focused child.
 */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    @Override
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    /** A wheel turn goes to the first child under the mouse that takes it. */
    @Override
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Tries every child under the mouse; the game offers the turn only to the first.
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean charTyped(char codePoint, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    @Override
    default void setFocused(boolean focused) {
        if (!focused) {
            setFocused(null);
        }
    }

    @Override
    default boolean isFocused() {
        return getFocused() != null;
    }
}
