// Stand-in for Architectury's RegistrySupplier, written for this project: only what the mod calls.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

/** A value registered through a {@link DeferredRegister}; available once that register has run. */
public interface RegistrySupplier<T> extends Supplier<T> {
    /** @throws IllegalStateException before the owning {@link DeferredRegister#register()} */
    @Override
    T get();
}
