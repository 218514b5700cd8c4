// Stand-in for Minecraft's Biome, written for this project: only what the mod calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.StandInFeatures;

/**
 * A biome; the mod reads its base temperature (below 0 is snowy, above 1.5 is desert-hot). It
 * holds the features the features step places in it, by decoration step.
 */
public final class Biome {

    private final float baseTemperature;
    private final Map<GenerationStep.Decoration, List<StandInFeatures.Placed>> features =
            new EnumMap<>(GenerationStep.Decoration.class);

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** Stand-in: the placed features of one decoration step (biome modifiers add to them). */
    public List<StandInFeatures.Placed> features(GenerationStep.Decoration step) {
        return features.getOrDefault(step, List.of());
    }

    /** Stand-in: what a {@code neoforge:add_features} biome modifier does to this biome. */
    public void addFeature(GenerationStep.Decoration step, StandInFeatures.Placed feature) {
        List<StandInFeatures.Placed> list = features.computeIfAbsent(step, s -> new ArrayList<>());
        if (!list.contains(feature)) list.add(feature);
    }
}
