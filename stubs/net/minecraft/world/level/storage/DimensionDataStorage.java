// Stand-in for Minecraft's DimensionDataStorage, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A world's saved data, one instance per key, kept as {@code <key>.dat} in the world's data
 * folder: read the first time a key is asked for, written by {@link #save()} when dirty.
 */
public class DimensionDataStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);

    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** {@code dataFolder} null keeps the data in memory only. */
    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The data stored under {@code key}: read from its file, or made fresh by {@code factory}. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String key) {
        SavedData data = cache.get(key);
        if (data == null) {
            data = read(factory, key);
            if (data == null) data = factory.constructor().get();
            cache.put(key, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String key) {
        if (dataFolder == null) return null;
        Path file = dataFolder.resolve(key + ".dat");
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // The factory's DataFixTypes is ignored and data is read as is, where the game first
            // updates it from its DataVersion.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", key, e);
            return null;
        }
    }

    /** Writes every dirty data to its file. */
    public synchronized void save() {
        if (dataFolder == null) return;
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            try {
                entry.getValue().save(dataFolder.resolve(entry.getKey() + ".dat"), registries);
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", entry.getKey(), e);
            }
        }
    }
}
