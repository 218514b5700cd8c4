// Stand-in for Minecraft's FeatureConfiguration, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

/** The settings a feature is placed with. */
public interface FeatureConfiguration {
}
