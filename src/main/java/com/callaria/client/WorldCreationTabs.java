package com.callaria.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.screens.Screen;

/**
 * Registry of create-world tabs. Each registered {@link Factory} claims a list of
 * config categories via {@link #register}; a single catch-all factory, set with
 * {@link #registerCatchAll}, builds the tab for everything else.
 */
public final class WorldCreationTabs {

    private record Entry(List<String> categories, Factory factory) {}

    @FunctionalInterface
    public interface Factory {
        Tab create(Screen parent);
    }

    private static final List<Entry> claimed = new ArrayList<>();
    private static Factory catchAll;

    private WorldCreationTabs() {}

    /** Registers {@code factory} as owner of {@code categories}. Ignored when the
     *  exact same category list is already registered; otherwise always adds. */
    public static synchronized void register(List<String> categories, Factory factory) {
        // A duplicate is detected by equal category lists, not by factory. Overlapping but unequal
        // lists are both kept, and claimedCategories merges them.
        for (Entry e : claimed) {
            if (e.categories().equals(categories)) {
                return;
            }
        }
        // The list is copied, so later changes by the caller have no effect here.
        claimed.add(new Entry(List.copyOf(categories), factory));
    }

    /** Sets the catch-all tab factory, built after every claimed tab. */
    public static synchronized void registerCatchAll(Factory factory) {
        WorldCreationTabs.catchAll = factory;
    }

    /** Union of every claimed category, in registration order. */
    public static synchronized Set<String> claimedCategories() {
        Set<String> out = new LinkedHashSet<>();
        for (Entry e : claimed) {
            out.addAll(e.categories());
        }
        // A fresh set is returned on each call.
        return out;
    }

    /** Instantiates every claimed tab in registration order, then the catch-all
     *  tab if one is set. */
    public static synchronized List<Tab> build(Screen parent) {
        List<Tab> out = new ArrayList<>(claimed.size() + 1);
        for (Entry e : claimed) {
            out.add(e.factory().create(parent));
        }
        if (catchAll != null) {
            out.add(catchAll.create(parent));
        }
        return out;
    }
}
