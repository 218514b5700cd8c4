// Stand-in for Minecraft's Climate, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climate noise that biomes are chosen from. */
public final class Climate {

    private Climate() {
    }

    /**
     * The climate fields of a world: temperature and humidity (about -1..1), and depth: how many
     * blocks a position lies below the surface (negative above it).
     */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction depth) {
    }
}
