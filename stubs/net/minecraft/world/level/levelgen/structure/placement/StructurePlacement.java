// Stand-in for Minecraft's StructurePlacement, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Decides which chunks a structure set may start in. */
public abstract class StructurePlacement {

    /** True if the set places a structure start in chunk {@code (chunkX, chunkZ)}. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The game also checks frequency and exclusion zone here; the stub only asks the subclass.
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
