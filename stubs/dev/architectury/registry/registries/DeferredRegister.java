// Stand-in for Architectury's DeferredRegister, written for this project: only what the mod calls.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Collects named suppliers for one registry; {@link #register()} creates each value and puts it
 * into the built-in registry named by the key.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<Registry<T>> registryKey;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> registryKey) {
        this.modId = modId;
        this.registryKey = registryKey;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> registryKey) {
        return new DeferredRegister<>(modId, registryKey);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        // Adding a name after register() has run throws in this stub, unlike Architectury, which
        // registers such a late entry straight away.
        if (registered) {
            throw new IllegalStateException("register " + modId + ":" + name + " after " + registryKey
                    + " was already registered");
        }
        Entry<R> entry = new Entry<>(ResourceLocation.fromNamespaceAndPath(modId, name), supplier);
        entries.add(entry);
        return entry;
    }

    /** Creates every value and adds it to the registry; runs once. */
    @SuppressWarnings("unchecked")
    public void register() {
        if (registered) {
            throw new IllegalStateException(modId + " entries for " + registryKey + " are already registered");
        }
        registered = true;
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.get(registryKey.location());
        if (registry == null) {
            throw new IllegalStateException("no built-in registry " + registryKey.location());
        }
        for (Entry<? extends T> entry : entries) {
            entry.create(registry);
        }
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final ResourceLocation id;
        private final Supplier<? extends R> supplier;
        private R value;

        Entry(ResourceLocation id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        @SuppressWarnings("unchecked")
        void create(Registry<?> registry) {
            value = supplier.get();
            Registry.register((Registry<? super R>) registry, id, value);
        }

        @Override
        public R get() {
            if (value == null) {
                throw new IllegalStateException(id + " is not registered yet");
            }
            return value;
        }
    }
}
