// Stand-in for Minecraft's FeaturePlaceContext, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Where and with what a feature is being placed. */
public class FeaturePlaceContext<FC extends FeatureConfiguration> {

    private final WorldGenLevel level;
    private final BlockPos origin;
    /**
     * This stub has no getter for the config, unlike Minecraft's class, which has config().
     */
    private final FC config;

    public FeaturePlaceContext(WorldGenLevel level, BlockPos origin, FC config) {
        this.level = level;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel level() {
        return level;
    }

    public BlockPos origin() {
        return origin;
    }
}
