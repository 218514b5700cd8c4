// Stand-in for Minecraft's ChunkGenerator, written for this project: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Makes a dimension's terrain; knows its biome source. */
public abstract class ChunkGenerator {

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * One above the topmost block that counts for {@code type} in the column at block
     * coordinates {@code (x, z)}, as this generator would make it.
     */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
                                      RandomState random);

    /** A structure placement state for these structure sets, seed and noise. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets,
                                                    RandomState randomState, long seed) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    /**
     * The nearest structure of {@code structures} to {@code pos}, searching {@code searchRadius}
     * placement regions out, with its position; null when none is found.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level,
            HolderSet<Structure> structures, BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }
}
