// Stand-in for Minecraft's NoneFeatureConfiguration, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

/** The settings of a feature that takes none. */
public final class NoneFeatureConfiguration implements FeatureConfiguration {

    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = Codec.unit(INSTANCE);

    private NoneFeatureConfiguration() {
    }
}
