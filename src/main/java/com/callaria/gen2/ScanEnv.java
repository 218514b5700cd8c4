package com.callaria.gen2;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The world objects a feature scan reads, built either from a live {@link ServerLevel} or from a
 * {@link Structure.GenerationContext}.
 *
 * <p>{@code world} is {@code null} when the env was built from a
 * {@link Structure.GenerationContext}.
 */
public record ScanEnv(
        RegistryAccess registries,
        ChunkGenerator generator,
        BiomeSource biomes,
        RandomState noise,
        StructureTemplateManager templates,
        long seed,
        LevelHeightAccessor heightLimit,
        ChunkGeneratorStructureState calculator,
        ServerLevel world
) {

    public static ScanEnv of(ServerLevel world) {
        ServerChunkCache chunks = world.getChunkSource();
        // The level itself serves as the height accessor, and the structure state is the chunk
        // source's live one.
        return new ScanEnv(
                world.registryAccess(),
                chunks.getGenerator(),
                chunks.getGenerator().getBiomeSource(),
                chunks.getGeneratorState().randomState(),
                world.getStructureManager(),
                world.getSeed(),
                world,
                chunks.getGeneratorState(),
                world);
    }

    /**
     * Builds an env from a generation context. The structure state is created fresh from the
     * context's structure sets, random state and seed; there is no live world.
     */
    public static ScanEnv of(Structure.GenerationContext ctx) {
        // A new state is made on every call, so structure placement data computed for one env is
        // not shared with the live world or with other envs.
        ChunkGeneratorStructureState calc = ctx.chunkGenerator().createState(
                ctx.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                ctx.randomState(),
                ctx.seed());
        return new ScanEnv(
                ctx.registryAccess(),
                ctx.chunkGenerator(),
                ctx.biomeSource(),
                ctx.randomState(),
                ctx.structureTemplateManager(),
                ctx.seed(),
                ctx.heightAccessor(),
                calc,
                null);
    }

    public int bottomY() {
        // Inclusive lower bound of the build height.
        return heightLimit.getMinBuildHeight();
    }

    public int topY() {
        // Exclusive upper bound: the highest buildable block is topY() - 1.
        return heightLimit.getMaxBuildHeight();
    }
}
