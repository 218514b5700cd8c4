// Stand-in for Minecraft's GenerationStep, written for this project: only what the stand-in game calls.
package net.minecraft.world.level.levelgen;

import java.util.Locale;

/** The steps of chunk generation. */
public final class GenerationStep {

    private GenerationStep() {
    }

    /** The decoration steps of the features step, in the order they run. */
    public enum Decoration {
        RAW_GENERATION,
        LAKES,
        LOCAL_MODIFICATIONS,
        UNDERGROUND_STRUCTURES,
        SURFACE_STRUCTURES,
        STRONGHOLDS,
        UNDERGROUND_ORES,
        UNDERGROUND_DECORATION,
        FLUID_SPRINGS,
        VEGETAL_DECORATION,
        TOP_LAYER_MODIFICATION;

        /** The name data files use, e.g. {@code top_layer_modification}. */
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
