// Stand-in for Minecraft's HolderLookup, written for this project: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Read access to the entries and tags of one registry. */
public interface HolderLookup<T> {
    Stream<Holder.Reference<T>> listElements();

    /** A lookup that knows which registry it reads. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** Lookups for several registries by registry key (what saved data and codecs receive). */
    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey)
                    .orElseThrow(() -> new IllegalStateException("Registry " + registryKey + " not found"));
        }
    }
}
