// Stand-in for Minecraft's DefaultedMappedRegistry, written for this project: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A {@link MappedRegistry} that answers unknown ids with its default entry. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(ResourceLocation defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = defaultKey;
    }

    /** The value with this id, or the default value (null while the default is not registered). */
    @Override
    public T get(ResourceLocation id) {
        Optional<T> found = getOptional(id);
        return found.isPresent() ? found.get() : getOptional(defaultKey).orElse(null);
    }

    /** The id of a registered value, or the default id. */
    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}
