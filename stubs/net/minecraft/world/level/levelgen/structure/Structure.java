// Stand-in for Minecraft's Structure, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure (a village type, a temple...): the biomes it may start in and how it is built. */
public abstract class Structure {

    private final HolderSet<Biome> biomes;

    protected Structure(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    /** The biomes this structure may start in. */
    public HolderSet<Biome> biomes() {
        return biomes;
    }

    /**
     * Assembles this structure starting in chunk {@code pos}; an invalid start when it cannot
     * start there.
     */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
            BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
            long seed, ChunkPos pos, int references, LevelHeightAccessor heightAccessor,
            Predicate<Holder<Biome>> validBiome) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }

    /** Everything a structure reads while it is being assembled. */
    public record GenerationContext(
            RegistryAccess registryAccess,
            ChunkGenerator chunkGenerator,
            BiomeSource biomeSource,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            long seed,
            ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor,
            Predicate<Holder<Biome>> validBiome) {
    }
}
