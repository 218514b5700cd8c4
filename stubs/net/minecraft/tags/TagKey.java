// Stand-in for Minecraft's TagKey, written for this project: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The name of a tag in one registry (e.g. #minecraft:logs among blocks). Which entries carry it
 * is kept by the registry ({@link Registry#bindTag}) and read with {@code Holder.is(TagKey)}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Keys are not interned here, unlike the game, so compare them with equals.
        return new TagKey<>(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
