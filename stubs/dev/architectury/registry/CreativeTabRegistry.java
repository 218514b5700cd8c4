// Stand-in for Architectury's CreativeTabRegistry, written for this project: only what the mod calls.
package dev.architectury.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/** Items appended to creative tabs, kept per tab in the order appended. */
public final class CreativeTabRegistry {
    private static final Map<ResourceKey<CreativeModeTab>, List<Supplier<? extends Item>>> APPENDED =
            new ConcurrentHashMap<>();

    private CreativeTabRegistry() {}

    /**
     * This only records the items, unlike Architectury, which adds them to the tab's contents.
     */
    @SafeVarargs
    public static void append(ResourceKey<CreativeModeTab> tab, Supplier<? extends Item>... items) {
        List<Supplier<? extends Item>> list = APPENDED.computeIfAbsent(tab, k -> new ArrayList<>());
        synchronized (list) {
            list.addAll(List.of(items));
        }
    }
}
