// Stand-in for Minecraft's SavedData, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;

/** Per-world data kept in the world's data folder; written when marked dirty. */
public abstract class SavedData {

    /** The data version of Minecraft 1.21.1, written with every saved file. */
    private static final int DATA_VERSION = 3955;

    private boolean dirty;

    /** Writes this data into {@code tag} and returns it. */
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes this data to {@code file} when it is dirty, as gzip NBT: a root compound holding the
     * data under "data" and the game's "DataVersion". Clears the dirty flag.
     */
    public void save(Path file, HolderLookup.Provider registries) throws IOException {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", DATA_VERSION);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        // A failed write throws and leaves the data dirty; the game's own save logs the error and
        // clears the flag.
        NbtIo.writeCompressed(root, temp);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        setDirty(false);
    }

    /** How to make a fresh instance and how to read one back from its saved tag. */
    public record Factory<T extends SavedData>(
            Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
            DataFixTypes type) {
    }
}
