// Stand-in for Architectury's KeyMappingRegistry, written for this project: only what the mod calls.
package dev.architectury.registry.client.keymappings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

/** Key mappings registered by mods, in registration order. */
public final class KeyMappingRegistry {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingRegistry() {}

    /**
     * The mapping is only listed here, unlike Architectury, which also adds it to the game's
     * controls.
     */
    public static void register(KeyMapping mapping) {
        MAPPINGS.add(mapping);
    }

    /** Stand-in only: the registered mappings, for the stand-in game's {@code key} console line. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
