package com.callaria.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One tab of the customize tab manager: a single scrollable option list.
 */
public class OptionsTab implements Tab {
    private final Component title;
    private final OptionListWidget list;

    /**
     * @param parent    the screen the structure catalog for the city checklist is read from.
     * @param title     the tab's header, shown in the manager's tab row.
     * @param hintKey   the lang key of the intro line under the header.
     * @param categories the option categories this tab lists, in display order.
     */
    protected OptionsTab(Screen parent, Component title, String hintKey, List<String> categories) {
        this.title = title;
        // Each tab has its own list widget, but they all share PendingWorldRules and the static
        // expand flag.
        this.list = new OptionListWidget(Minecraft.getInstance(), parent, hintKey, categories);
    }

    @Override
    public Component getTabTitle() {
        return title;
    }

    @Override
    public void visitChildren(Consumer<AbstractWidget> consumer) {
        consumer.accept(list);
    }

    @Override
    public void doLayout(ScreenRectangle tabArea) {
        // the list fills the whole tab area
        list.setRectangle(tabArea.width(), tabArea.height(), tabArea.left(), tabArea.top());
        list.clampScrollAmount();
    }
}
