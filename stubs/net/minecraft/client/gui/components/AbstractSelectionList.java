// Stand-in for Minecraft's AbstractSelectionList, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A vertical, scrollable list of equal-height entries centred in the widget. Entry i's top is
 * {@code y + 4 - scroll + i * itemHeight}; the scroll runs from 0 to the entries' total height
 * less the visible height.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget
        implements ContainerEventHandler {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E focused;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    @Override
    public final List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
        focused = null;
    }

    /** Adds an entry at the end; returns its index. */
    protected int addEntry(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    /** Sets the scroll, kept within 0..{@link #getMaxScroll}. */
    public void setScrollAmount(double scroll) {
        scrollAmount = Math.max(0.0, Math.min(scroll, getMaxScroll()));
    }

    /** Brings the scroll back into range, e.g. after the list was resized. */
    public void clampScrollAmount() {
        setScrollAmount(scrollAmount);
    }

    public int getMaxScroll() {
        return Math.max(0, children.size() * itemHeight - (height - 4));
    }

    /** The entry under the mouse, or null. */
    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getRowLeft();
        if (mouseX < left || mouseX >= left + getRowWidth() || mouseY < getY() || mouseY >= getBottom()) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - getY() + scrollAmount - 4);
        int index = Math.floorDiv(offset, itemHeight);
        return offset >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocused(entry);
            return true;
        }
        return false;
    }

    /** A wheel notch scrolls half a row. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public E getFocused() {
        return focused;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        focused = (E) listener;
        if (focused != null) {
            focused.setFocused(true);
        }
    }

    /** Draws the entries that overlap the list area, clipped to it. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the entries are drawn, with no background, selection outline or scrollbar as in
        // Minecraft's list.
        guiGraphics.enableScissor(getX(), getY(), getRight(), getBottom());
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight >= getY() && top <= getBottom()) {
                E entry = children.get(i);
                entry.render(guiGraphics, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY,
                        entry == hovered, partialTick);
            }
        }
        guiGraphics.disableScissor();
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width,
                                    int height, int mouseX, int mouseY, boolean hovering,
                                    float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return list != null && list.getFocused() == this;
        }
    }
}
