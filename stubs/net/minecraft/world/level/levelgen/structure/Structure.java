// Stand-in for Minecraft's Structure, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A kind of structure (a village type, a temple...): the biomes it may start in, the decoration
 * step its blocks are placed in, and how it is laid out ({@link #findGenerationPoint}).
 */
public abstract class Structure {

    /**
     * Minecraft's structure settings also hold spawn overrides and terrain adaptation; this stub
     * keeps only the biomes and the step.
     */
    private final HolderSet<Biome> biomes;
    private final GenerationStep.Decoration step;

    protected Structure(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
        this.biomes = biomes;
        this.step = step;
    }

    /** The biomes this structure may start in. */
    public HolderSet<Biome> biomes() {
        return biomes;
    }

    /** The decoration step of the features step in which its pieces are placed. */
    public GenerationStep.Decoration step() {
        return step;
    }

    /**
     * Assembles this structure starting in chunk {@code pos}: its pieces, when it finds a spot
     * whose biome passes {@code validBiome}; otherwise {@link StructureStart#INVALID_START}.
     * Reads only the seed, the noise and the generator, never a world's chunks.
     */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
            BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
            long seed, ChunkPos pos, int references, LevelHeightAccessor heightAccessor,
            Predicate<Holder<Biome>> validBiome) {
        // Minecraft's context also carries a random seeded from the seed and the chunk. This one
        // has none, so a structure must seed its own.
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState,
                structureTemplateManager, seed, pos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        BlockPos at = stub.get().position();
        Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(at.getX()), QuartPos.fromBlock(at.getY()),
                QuartPos.fromBlock(at.getZ()), randomState.sampler());
        if (!validBiome.test(biome)) return StructureStart.INVALID_START;
        List<StructurePiece> pieces = stub.get().pieces();
        return pieces.isEmpty() ? StructureStart.INVALID_START : new StructureStart(this, pos, references, pieces);
    }

    /** Where this structure would stand if it starts in the context's chunk, and its pieces; empty if nowhere. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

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

    /** A structure's spot (its biome is checked there) and its pieces. */
    public record GenerationStub(BlockPos position, List<StructurePiece> pieces) {
    }
}
