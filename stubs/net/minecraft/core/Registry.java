// Stand-in for Minecraft's Registry, written for this project: only what the mod calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values of one kind kept by id. {@link MappedRegistry} is the implementation. */
public interface Registry<T> {
    /** The key naming this registry (e.g. minecraft:block). */
    ResourceKey<? extends Registry<T>> key();

    /** The value with this id, or null. */
    T get(ResourceLocation id);

    Optional<T> getOptional(ResourceLocation id);

    /** The id of a registered value, or null. */
    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    /** Every entry's holder, in registration order. */
    Stream<Holder.Reference<T>> holders();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    /** The registered holder of the value, or a {@link Holder#direct} holder if it is not registered. */
    Holder<T> wrapAsHolder(T value);

    /** The members of a tag, if the tag has been bound. */
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    /**
     * A holder for a value made before it is registered (blocks and items make theirs in their
     * constructor); registering the value later binds its key to this same holder.
     */
    Holder.Reference<T> createIntrusiveHolder(T value);

    /**
     * Stand-in only (the real game loads tags from data packs): makes {@code tag} hold exactly
     * these registered values, replacing what it held before.
     */
    void bindTag(TagKey<T> tag, Collection<T> values);

    HolderLookup.RegistryLookup<T> asLookup();

    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        return registerById(registry, id, value);
    }

    private static <V, T extends V> T registerById(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        // Only a MappedRegistry is writable here; the game casts to its writable registry
        // interface, which fails with ClassCastException.
        if (!(registry instanceof MappedRegistry<V> writable)) {
            throw new IllegalArgumentException("Registry " + registry.key() + " is not writable");
        }
        writable.register(key, value);
        return value;
    }
}
