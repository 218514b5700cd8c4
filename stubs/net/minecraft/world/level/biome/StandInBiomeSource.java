// Part of the stand-in game, not a Minecraft class: the stand-in overworld's biomes.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Biomes from the surface height and the climate: sea floors below the sea level are oceans
 * (frozen where cold), the low coast is beach, high ground is windswept hills and the highest
 * jagged peaks; everything else goes by temperature and humidity.
 */
public final class StandInBiomeSource extends BiomeSource {

    /** Sea level of the stand-in overworld. */
    private static final int SEA_LEVEL = 63;

    private final Map<ResourceKey<Biome>, Holder<Biome>> holders = new LinkedHashMap<>();

    /** Reads its biomes from {@code biomes}, which must hold those {@link #createRegistry()} makes. */
    public StandInBiomeSource(Registry<Biome> biomes) {
        for (ResourceKey<Biome> key : temperatures().keySet()) {
            holders.put(key, biomes.getHolder(key).orElseThrow(() -> new IllegalStateException("no biome " + key)));
        }
    }

    /** A biome registry holding the stand-in overworld's biomes with their base temperatures and tags. */
    public static MappedRegistry<Biome> createRegistry() {
        MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.BIOME);
        Map<ResourceKey<Biome>, Biome> made = new LinkedHashMap<>();
        temperatures().forEach((key, temperature) -> {
            Biome biome = new Biome(temperature);
            registry.register(key, biome);
            made.put(key, biome);
        });
        registry.bindTag(BiomeTags.IS_OVERWORLD, made.values());
        registry.bindTag(BiomeTags.IS_OCEAN, List.of(made.get(Biomes.OCEAN), made.get(Biomes.FROZEN_OCEAN)));
        registry.bindTag(BiomeTags.IS_TAIGA, List.of(made.get(Biomes.TAIGA)));
        registry.bindTag(BiomeTags.IS_JUNGLE, List.of(made.get(Biomes.JUNGLE)));
        registry.bindTag(BiomeTags.IS_SAVANNA, List.of(made.get(Biomes.SAVANNA)));
        registry.bindTag(BiomeTags.IS_BADLANDS, List.of(made.get(Biomes.BADLANDS)));
        registry.bindTag(BiomeTags.IS_MOUNTAIN, List.of(made.get(Biomes.JAGGED_PEAKS)));
        return registry;
    }

    /** The biomes and their base temperatures (as the real game gives them). */
    private static Map<ResourceKey<Biome>, Float> temperatures() {
        Map<ResourceKey<Biome>, Float> map = new LinkedHashMap<>();
        map.put(Biomes.OCEAN, 0.5f);
        map.put(Biomes.FROZEN_OCEAN, 0.0f);
        map.put(Biomes.BEACH, 0.8f);
        map.put(Biomes.PLAINS, 0.8f);
        map.put(Biomes.FOREST, 0.7f);
        map.put(Biomes.TAIGA, 0.25f);
        map.put(Biomes.SNOWY_PLAINS, 0.0f);
        map.put(Biomes.DESERT, 2.0f);
        map.put(Biomes.SAVANNA, 2.0f);
        map.put(Biomes.JUNGLE, 0.95f);
        map.put(Biomes.BADLANDS, 2.0f);
        map.put(Biomes.WINDSWEPT_HILLS, 0.2f);
        map.put(Biomes.JAGGED_PEAKS, -0.7f);
        return map;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        var at = new DensityFunction.SinglePointContext(QuartPos.toBlock(quartX), QuartPos.toBlock(quartY),
                QuartPos.toBlock(quartZ));
        double surface = at.blockY() + sampler.depth().compute(at);
        return holders.get(pick(surface, sampler.temperature().compute(at), sampler.humidity().compute(at)));
    }

    /** The biome of a column with this surface height, temperature and humidity. */
    public static ResourceKey<Biome> pick(double surface, double temperature, double humidity) {
        if (surface < SEA_LEVEL - 1) return temperature < -0.5 ? Biomes.FROZEN_OCEAN : Biomes.OCEAN;
        if (surface < SEA_LEVEL + 1.5) return Biomes.BEACH;
        if (surface >= 150) return Biomes.JAGGED_PEAKS;
        if (surface >= 112) return Biomes.WINDSWEPT_HILLS;
        if (temperature < -0.5) return Biomes.SNOWY_PLAINS;
        if (temperature < -0.22) return Biomes.TAIGA;
        if (temperature < 0.35) return humidity < 0 ? Biomes.PLAINS : Biomes.FOREST;
        if (humidity < -0.3) return Biomes.DESERT;
        if (humidity < -0.1) return Biomes.BADLANDS;
        if (humidity < 0.3) return Biomes.SAVANNA;
        return Biomes.JUNGLE;
    }
}
