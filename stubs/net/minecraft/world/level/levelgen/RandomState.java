// Stand-in for Minecraft's RandomState, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** A world's seeded noise: the terrain router and the climate sampler for biomes. */
public final class RandomState {

    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router, Climate.Sampler sampler) {
        this.router = router;
        this.sampler = sampler;
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
