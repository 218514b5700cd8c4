// Stand-in for Minecraft's Feature, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Something world generation places into chunks, such as a tree or, here, a road slice. */
public abstract class Feature<FC extends FeatureConfiguration> {

    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    /** Stand-in: the codec of this feature's settings (the game reads them through its configured-feature codec). */
    public Codec<FC> configurationCodec() {
        return configurationCodec;
    }

    /** Places this feature; true if anything was placed. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
