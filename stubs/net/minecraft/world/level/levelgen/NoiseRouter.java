// Stand-in for Minecraft's NoiseRouter, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** The density functions a noise generator reads. */
public record NoiseRouter(DensityFunction initialDensityWithoutJaggedness) {
}
