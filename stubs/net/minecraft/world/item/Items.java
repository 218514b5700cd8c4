// Stand-in for Minecraft's Items, written for this project: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The items the mod names, each registered in {@link BuiltInRegistries#ITEM} under its minecraft: id. */
public final class Items {
    /**
     * Plain items; the game's bread, cooked beef and golden apple are food.
     */
    public static final Item BREAD = register("bread");
    public static final Item COAL = register("coal");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLDEN_APPLE = register("golden_apple");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item LEATHER = register("leather");
    public static final Item STICK = register("stick");
    public static final Item STRING = register("string");
    public static final Item TORCH = register("torch");

    private Items() {}

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", id),
                new Item(new Item.Properties()));
    }
}
