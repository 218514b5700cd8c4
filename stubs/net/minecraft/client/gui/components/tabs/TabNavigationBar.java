// Stand-in for Minecraft's TabNavigationBar, written for this project: only what the mod's mixin and the stand-in game call.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/** The row of tab buttons along the top of a tabbed screen; clicking one opens its tab. */
public class TabNavigationBar implements ContainerEventHandler, Renderable, NarratableEntry {
    /** Height of the bar, in GUI pixels. */
    public static final int HEIGHT = 24;

    private final int width;
    private final TabManager tabManager;
    private final List<Tab> tabs;
    private final List<TabButton> buttons = new ArrayList<>();
    private GuiEventListener focused;

    private TabNavigationBar(int width, TabManager tabManager, List<Tab> tabs) {
        this.width = width;
        this.tabManager = tabManager;
        this.tabs = List.copyOf(tabs);
        for (Tab tab : this.tabs) buttons.add(new TabButton(tabManager, tab));
        arrangeElements();
    }

    public static Builder builder(TabManager tabManager, int width) {
        return new Builder(tabManager, width);
    }

    /**
     * The click-sound flag is passed on, but this stub's TabManager ignores it and plays no sound,
     * unlike Minecraft's, which plays the button click when it is true.
     */
    public void selectTab(int index, boolean playClickSound) {
        tabManager.setCurrentTab(tabs.get(index), playClickSound);
    }

    /** The buttons side by side, equally wide, centred in at most 400 pixels less a margin. */
    public void arrangeElements() {
        int total = Math.min(400, width) - 28;
        int each = total / buttons.size();
        int left = (width - total) / 2;
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setRectangle(each, HEIGHT, left + i * each, 0);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return buttons;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener focused) {
        // Only stores the listener: unlike Minecraft's container handler, the old and new child
        // are not told that they lost or gained the focus.
        this.focused = focused;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, width, HEIGHT, 0xFF000000);
        guiGraphics.fill(0, HEIGHT - 1, width, HEIGHT, 0xFF606060);
        for (TabButton button : buttons) button.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    public static class Builder {
        private final TabManager tabManager;
        private final int width;
        private final List<Tab> tabs = new ArrayList<>();

        private Builder(TabManager tabManager, int width) {
            this.tabManager = tabManager;
            this.width = width;
        }

        public Builder addTabs(Tab... tabs) {
            this.tabs.addAll(List.of(tabs));
            return this;
        }

        public TabNavigationBar build() {
            return new TabNavigationBar(width, tabManager, tabs);
        }
    }

    /** One tab's button: its title, lit and underlined while its tab is open. */
    private static final class TabButton extends AbstractButton {
        private final TabManager tabManager;
        private final Tab tab;

        private TabButton(TabManager tabManager, Tab tab) {
            super(0, 0, 0, HEIGHT, tab.getTabTitle());
            this.tabManager = tabManager;
            this.tab = tab;
        }

        @Override
        public void onPress() {
            tabManager.setCurrentTab(tab, true);
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = tabManager.getCurrentTab() == tab;
            guiGraphics.fill(getX() + 1, getY() + 2, getRight() - 1, getBottom() - 1,
                    selected ? 0xFF6A6A6A : isHovered ? 0xFF4A4A4A : 0xFF303030);
            if (selected) guiGraphics.fill(getX() + 1, getBottom() - 3, getRight() - 1, getBottom() - 1, 0xFFFFFFFF);
            Font font = Minecraft.getInstance().font;
            guiGraphics.drawCenteredString(font, getMessage(), getX() + width / 2,
                    getY() + (height - font.lineHeight) / 2, selected ? 0xFFFFFF : 0xA0A0A0);
        }
    }
}
