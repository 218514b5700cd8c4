// Stand-in for Minecraft's ChunkStatus, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/** The generation steps a chunk goes through, in order; {@link #FULL} is a finished chunk. */
public final class ChunkStatus {

    private static final List<ChunkStatus> ORDER = new ArrayList<>();

    public static final ChunkStatus EMPTY = register("empty");
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references");
    public static final ChunkStatus BIOMES = register("biomes");
    public static final ChunkStatus NOISE = register("noise");
    public static final ChunkStatus SURFACE = register("surface");
    public static final ChunkStatus CARVERS = register("carvers");
    public static final ChunkStatus FEATURES = register("features");
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light");
    public static final ChunkStatus LIGHT = register("light");
    public static final ChunkStatus SPAWN = register("spawn");
    public static final ChunkStatus FULL = register("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    private static ChunkStatus register(String name) {
        ChunkStatus status = new ChunkStatus(name, ORDER.size());
        ORDER.add(status);
        return status;
    }

    /** Position in the generation order, 0 for {@link #EMPTY}. */
    public int getIndex() {
        return index;
    }

    /** The step after this one; {@link #FULL} is its own next step. */
    public ChunkStatus getNextStatus() {
        return index + 1 < ORDER.size() ? ORDER.get(index + 1) : this;
    }

    /** True if this step is {@code other} or comes after it. */
    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    /** The step with this name (as {@link #toString()} gives it); {@link #EMPTY} for an unknown name. */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : ORDER) {
            // Names match only without a namespace here, so minecraft:full gives EMPTY; Minecraft
            // parses either form.
            if (status.name.equals(name)) return status;
        }
        return EMPTY;
    }

    @Override
    public String toString() {
        return name;
    }
}
