// Stand-in for Minecraft's Biome, written for this project: only what the mod calls.
package net.minecraft.world.level.biome;

/** A biome; the mod reads its base temperature (below 0 is snowy, above 1.5 is desert-hot). */
public final class Biome {

    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }
}
