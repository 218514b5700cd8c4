// Stand-in for Minecraft's MappedRegistry, written for this project: only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain registry: entries in registration order, looked up by id, key or value. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry; a holder made earlier by {@link #createIntrusiveHolder} is bound and reused. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // No frozen check is made here, so entries can be added at any time in this stub, unlike
        // Minecraft's registry, which throws when a value is registered after it is frozen.
        if (byLocation.containsKey(entryKey.location())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        }
        Holder.Reference<T> holder = unregisteredIntrusiveHolders.remove(value);
        if (holder == null) {
            holder = new Holder.Reference<>(entryKey, value);
        }
        holder.bindKey(entryKey);
        holder.bindValue(value);
        byLocation.put(entryKey.location(), holder);
        byKey.put(entryKey, holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        // An intrusive holder is made for any value in this stub, unlike Minecraft's registry,
        // which throws unless it was created to allow intrusive holders.
        return unregisteredIntrusiveHolders.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return byKey.values().stream();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byKey.get(entryKey));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public void bindTag(TagKey<T> tag, Collection<T> values) {
        List<Holder<T>> members = new ArrayList<>();
        Set<Holder.Reference<T>> newMembers = new HashSet<>();
        for (T value : values) {
            Holder.Reference<T> holder = byValue.get(value);
            if (holder == null) {
                throw new IllegalStateException("Tag " + tag + " names a value not in " + key + ": " + value);
            }
            if (newMembers.add(holder)) {
                members.add(holder);
            }
        }
        // Drop the tag from holders that no longer belong to it, then add it to the new members.
        for (Holder.Reference<T> holder : byKey.values()) {
            boolean has = holder.is(tag);
            boolean wants = newMembers.contains(holder);
            if (has != wants) {
                Set<TagKey<T>> updated = holder.tags().collect(Collectors.toCollection(LinkedHashSet::new));
                if (wants) {
                    updated.add(tag);
                } else {
                    updated.remove(tag);
                }
                holder.bindTags(updated);
            }
        }
        tags.computeIfAbsent(tag, HolderSet.Named::new).bind(members);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return holders();
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key + " (" + byKey.size() + " entries)]";
    }
}
