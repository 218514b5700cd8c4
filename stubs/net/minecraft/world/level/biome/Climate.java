// Stand-in for Minecraft's Climate, written for this project: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climate noise that biomes are chosen from. */
public final class Climate {

    private Climate() {
    }

    /** The climate fields of a world. */
    public record Sampler(DensityFunction temperature) {
    }
}
