// Stand-in for Minecraft's BiomeSource, written for this project: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Picks the biome at a position from the climate noise. */
public abstract class BiomeSource {

    /** The biome at quart coordinates (block coordinates divided by 4). */
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
