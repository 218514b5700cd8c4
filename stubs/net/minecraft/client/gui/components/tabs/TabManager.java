// Stand-in for Minecraft's TabManager, written for this project: only what the mod's mixin and the stand-in game call.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Shows one tab at a time: its widgets are added to the screen and laid out in the tab area. */
public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private Tab currentTab;
    private ScreenRectangle tabArea;

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
    }

    public void setTabArea(ScreenRectangle tabArea) {
        this.tabArea = tabArea;
        if (currentTab != null) currentTab.doLayout(tabArea);
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    /** Takes the open tab's widgets off the screen and puts the new tab's on. */
    public void setCurrentTab(Tab tab, boolean playClickSound) {
        // Ignores playClickSound and re-adds an already open tab, unlike the game.
        if (currentTab != null) currentTab.visitChildren(removeWidget);
        currentTab = tab;
        tab.visitChildren(addWidget);
        if (tabArea != null) tab.doLayout(tabArea);
    }
}
