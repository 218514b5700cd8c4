// Stand-in for Minecraft's RandomSpreadStructurePlacement, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * One start per square region of {@code spacing} chunks, at a seeded spot that keeps at least
 * {@code separation} chunks from the next region's start.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {

    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        if (separation >= spacing) throw new IllegalArgumentException("separation must be smaller than spacing");
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    /** The one candidate chunk of the region holding chunk {@code (chunkX, chunkZ)}. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        // Seed, salt and region mixed with large odd multipliers, so neighbouring regions differ.
        long mixed = seed + salt * 0x9E3779B97F4A7C15L;
        mixed = Long.rotateLeft(mixed ^ regionX * 0xC2B2AE3D27D4EB4FL, 31);
        mixed ^= regionZ * 0x165667B19E3779F9L;
        // The game draws from a WorldgenRandom seeded with seed, region and salt, so candidates
        // here differ from it.
        Random random = new Random(mixed);
        int range = spacing - separation;
        return new ChunkPos(regionX * spacing + random.nextInt(range), regionZ * spacing + random.nextInt(range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos candidate = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return candidate.x == chunkX && candidate.z == chunkZ;
    }
}
