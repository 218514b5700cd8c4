// Stand-in for Minecraft's ChunkAccess, written for this project: only what the mod calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A chunk at any generation step. Holds the structure starts that begin in it and, per
 * structure, the chunks (packed {@link ChunkPos} longs) whose starts reach into it.
 */
public abstract class ChunkAccess {

    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The start of {@code structure} that begins in this chunk, or null. */
    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    /** Per structure, the chunks holding starts whose pieces reach into this chunk. */
    public Map<Structure, LongSet> getAllReferences() {
        return structureReferences;
    }

    /**
     * The Y of the topmost block that counts for {@code type} in the column at local
     * coordinates {@code (x, z)} (0..15).
     */
    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
