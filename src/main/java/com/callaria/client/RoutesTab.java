package com.callaria.client;

import com.callaria.config.ConfigOptions;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Routes' create-world tab: every config category that no other tab registered
 * with {@link WorldCreationTabs} has claimed, via {@link OptionsTab}.
 */
public class RoutesTab extends OptionsTab {

    public RoutesTab(Screen parent) {
        // Categories claimed by other tabs are left out. This needs those tabs to register before
        // this tab is built.
        super(parent, Component.translatable("screen.routes.routestab.title"),
                "screen.routes.routestab.hint", ConfigOptions.categoriesExcept(WorldCreationTabs.claimedCategories()));
    }

}
