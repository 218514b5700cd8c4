// Stand-in for Minecraft's ChunkGeneratorStructureState, written for this project: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** What structure placement works from: the world seed, its noise and the structure sets in play. */
public class ChunkGeneratorStructureState {

    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed,
                                        List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        // Kept as given; Minecraft drops sets with no biome in the source.
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    /** The structure sets that can place in this world. */
    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }
}
