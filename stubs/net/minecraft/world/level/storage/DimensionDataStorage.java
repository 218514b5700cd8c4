// Stand-in for Minecraft's DimensionDataStorage, written for this project: only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

/** A world's saved data, one instance per key. */
public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new HashMap<>();

    /** The data stored under {@code key}, made fresh by {@code factory} the first time. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String key) {
        SavedData data = cache.get(key);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(key, data);
        }
        return (T) data;
    }
}
