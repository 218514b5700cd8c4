// Stand-in for Minecraft's NoiseBasedChunkGenerator, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Terrain from a density field: a block is solid where the router's density is positive, and
 * water fills open space below the sea level.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {

    private final int seaLevel;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, int seaLevel) {
        super(biomeSource);
        this.seaLevel = seaLevel;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        DensityFunction density = random.router().initialDensityWithoutJaggedness();
        int ground = level.getMinBuildHeight();
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) {
                ground = y + 1;
                break;
            }
        }
        // Water stands in open space up to seaLevel - 1, so its top is seaLevel.
        boolean throughWater = type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR;
        return throughWater ? ground : Math.max(ground, seaLevel);
    }
}
