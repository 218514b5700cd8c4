/*
 * Registers an add-on config class and a create-world tab for its "addon" category, then clicks
 * through the Addon and Routes tabs and dumps each screen. The registrations must happen before
 * the game starts, because tabs registered later are not on the screen. The log is split between
 * the two clicks, so each assertion sees only one tab's dump.
 */
package com.callaria.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.ConfigOptions;

import java.nio.file.Path;
import java.util.List;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;
import standin.Main;

/** Job 20: a tab an add-on registers at its init shows its own category on the create-world screen; the Routes tab leaves it out. */
class WorldCreationTabsTest {
    /**
     * Public and static, with one int field tagged with the "addon" category; its starting value 1
     * is read back as "addon_level: 1".
     */
    public static final class AddonConfig {
        @ConfigEntry.Category("addon")
        public int addon_level = 1;
    }

    /**
     * Shows only the categories it passes: here just "addon", under the title "Addon" and the hint
     * key "addon.hint".
     */
    static final class AddonTab extends OptionsTab {
        AddonTab(Screen parent) {
            super(parent, Component.literal("Addon"), "addon.hint", List.of("addon"));
        }
    }

    @TempDir
    Path game;

    @Test
    void addonTabListsItsCategoryAndRoutesTabLeavesItOut() throws Exception {
        // Both live and fresh give new instances, so whichever one the tab reads, it shows the
        // default level of 1.
        ConfigOptions.register(new ConfigOptions.Source() {
            @Override public Class<?> type() { return AddonConfig.class; }
            @Override public Object live() { return new AddonConfig(); }
            @Override public Object fresh() { return new AddonConfig(); }
        });
        WorldCreationTabs.register(List.of("addon"), AddonTab::new);

        // The tab bar: Game, World, More, then Addon (249..323) and Routes (323..397).
        String out = GameRun.play(game, new Main.Options(42L, game.resolve("world"), List.of(), false, true, null),
                "click 286 10", "screen", "click 360 10", "screen", "stop");

        // Everything from the Addon click up to the Routes click belongs to the Addon tab; the
        // rest of the log is the Routes tab.
        String addonTab = out.substring(out.indexOf("> click 286 10"), out.indexOf("> click 360 10"));
        String routesTab = out.substring(out.indexOf("> click 360 10"));
        assertTrue(addonTab.contains("[click] TabButton 249 0 74x24 Addon") && addonTab.contains("addon_level: 1"), out);
        assertTrue(routesTab.contains("Road Width: 5"), out);
        // Road Width shows that the Routes tab did render, so a missing addon_level means it left
        // the category out rather than showing nothing.
        assertFalse(routesTab.contains("addon_level"), out);
    }
}
