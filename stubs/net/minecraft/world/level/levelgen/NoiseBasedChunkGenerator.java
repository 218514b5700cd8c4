// Stand-in for Minecraft's NoiseBasedChunkGenerator, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Terrain from a density field: a block is solid (stone) where the terrain's fill density (the
 * router's surface, {@link StandInTerrain#fillDensityAtDepth}) plus the {@link Beardifier} is
 * positive, water fills open space below the sea level, and the lowest layer is bedrock. The
 * surface step then lays the biome's blocks on top.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {

    private static final BlockState[] FILL = {Blocks.AIR.defaultBlockState(), Blocks.STONE.defaultBlockState(),
            Blocks.WATER.defaultBlockState(), Blocks.BEDROCK.defaultBlockState()};
    private static final int AIR = 0, STONE = 1, WATER = 2, BEDROCK = 3;

    private final int seaLevel;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, int seaLevel) {
        super(biomeSource);
        this.seaLevel = seaLevel;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        DensityFunction density = random.router().initialDensityWithoutJaggedness();
        int min = level.getMinBuildHeight(), max = level.getMaxBuildHeight();
        // Bedrock makes the lowest layer solid whatever the density says.
        int ground = min + 1;
        if (density instanceof StandInTerrain.Density terrain) {
            // Solid exactly below the surface height: the top solid block is ceil(h) - 1.
            ground = Math.max(ground, Math.min(max, (int) Math.ceil(terrain.surfaceHeight(x, z))));
        } else {
            for (int y = max - 1; y > min; y--) {
                if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) {
                    ground = y + 1;
                    break;
                }
            }
        }
        // Water stands in open space up to seaLevel - 1, so its top is seaLevel.
        boolean throughWater = type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR;
        return throughWater ? ground : Math.max(ground, seaLevel);
    }

    /**
     * The fill runs synchronously here and returns nothing, unlike Minecraft, where fillFromNoise
     * hands back a future of the chunk.
     */
    @Override
    public void fillFromNoise(RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        Beardifier beardifier = Beardifier.forStructuresInChunk(structureManager, chunk.getPos());
        DensityFunction density = randomState.router().initialDensityWithoutJaggedness();
        StandInTerrain.Density terrain = density instanceof StandInTerrain.Density t ? t : null;
        int minY = chunk.getMinBuildHeight(), maxY = chunk.getMaxBuildHeight();
        int[][] sections = new int[chunk.getSections().length][];
        Point point = new Point();
        boolean shaped = false;
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                point.x = baseX + lx;
                point.z = baseZ + lz;
                double surface = terrain != null ? terrain.surfaceHeight(point.x, point.z) : 0;
                for (int y = minY; y < maxY; y++) {
                    point.y = y;
                    double base = terrain != null ? StandInTerrain.fillDensityAtDepth(surface - y) : density.compute(point);
                    double extra = beardifier.compute(point);
                    if (extra != 0) shaped = true;
                    // Only the single lowest layer becomes bedrock here, unlike Minecraft's
                    // overworld, whose surface rules scatter bedrock over the bottom few layers.
                    int block = y == minY ? BEDROCK : base + extra > 0 ? STONE : y < seaLevel ? WATER : AIR;
                    if (block == AIR) continue;
                    int s = (y - minY) >> 4;
                    if (sections[s] == null) sections[s] = new int[LevelChunkSection.SIZE];
                    sections[s][((y & 15) << 8) | (lz << 4) | lx] = block;
                }
            }
        }
        for (int s = 0; s < sections.length; s++) {
            if (sections[s] != null) chunk.getSections()[s] = new LevelChunkSection(FILL, sections[s]);
        }
        chunk.primeHeightmaps();
        // Terrain shaped by structures or by a mixin is more than the seed alone would make again.
        if (shaped) chunk.setUnsaved(true);
    }

    /**
     * Surface blocks are chosen here in code, from a few fixed biome keys and the slope, unlike
     * Minecraft, which takes them from the surface rules of the noise settings. Any other biome
     * gets grass over dirt, or bare stone where the ground is steep.
     */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
        boolean unsaved = chunk.isUnsaved();
        DensityFunction density = randomState.router().initialDensityWithoutJaggedness();
        StandInTerrain.Density terrain = density instanceof StandInTerrain.Density t ? t : null;
        int minY = chunk.getMinBuildHeight();
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = baseX + lx, z = baseZ + lz;
                int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, lx, lz);
                if (top <= minY || !chunk.getBlockState(x, top, z).is(Blocks.STONE)) continue;
                Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(top),
                        QuartPos.fromBlock(z), randomState.sampler());
                ResourceKey<Biome> key = biome.unwrapKey().orElse(Biomes.PLAINS);
                boolean underwater = !chunk.getBlockState(x, top + 1, z).getFluidState().isEmpty();
                int slope = terrain == null ? 0 : slope(terrain, x, z);
                Block surface;
                Block filler;
                int depth;
                Block under = null;
                boolean snow = false;
                if (underwater) {
                    surface = filler = top >= seaLevel - 16 ? Blocks.SAND : Blocks.GRAVEL;
                    depth = 3;
                } else if (key.equals(Biomes.BEACH)) {
                    surface = filler = Blocks.SAND;
                    depth = 3;
                    under = Blocks.SANDSTONE;
                } else if (key.equals(Biomes.DESERT)) {
                    surface = filler = Blocks.SAND;
                    depth = 4;
                    under = Blocks.SANDSTONE;
                } else if (key.equals(Biomes.BADLANDS)) {
                    surface = filler = Blocks.RED_SAND;
                    depth = 2;
                    under = Blocks.RED_SANDSTONE;
                } else if (key.equals(Biomes.JAGGED_PEAKS)) {
                    surface = filler = slope >= 4 ? Blocks.STONE : Blocks.SNOW_BLOCK;
                    depth = 2;
                } else if (slope >= (key.equals(Biomes.WINDSWEPT_HILLS) ? 2 : 4)) {
                    // Steep ground shows bare stone.
                    surface = filler = Blocks.STONE;
                    depth = 1;
                } else {
                    surface = key.equals(Biomes.TAIGA) && (hash(x, z) & 3) == 0 ? Blocks.PODZOL : Blocks.GRASS_BLOCK;
                    filler = Blocks.DIRT;
                    depth = key.equals(Biomes.WINDSWEPT_HILLS) ? 2 : 4;
                    snow = key.equals(Biomes.SNOWY_PLAINS);
                }
                for (int i = 0; i < depth + (under == null ? 0 : 3); i++) {
                    pos.set(x, top - i, z);
                    if (!chunk.getBlockState(pos).is(Blocks.STONE)) break;
                    Block block = i == 0 ? surface : i < depth ? filler : under;
                    if (block != Blocks.STONE) chunk.setBlockState(pos, block.defaultBlockState(), false);
                }
                if (snow && chunk.getBlockState(x, top + 1, z).isAir()) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SNOW.defaultBlockState(), false);
                }
            }
        }
        // The surface follows from the seed, so laying it is no change of its own to save.
        chunk.setUnsaved(unsaved);
    }

    /** The largest height difference between the column's neighbours two blocks apart, in blocks. */
    private static int slope(StandInTerrain.Density terrain, int x, int z) {
        double alongX = Math.abs(terrain.surfaceHeight(x + 1, z) - terrain.surfaceHeight(x - 1, z));
        double alongZ = Math.abs(terrain.surfaceHeight(x, z + 1) - terrain.surfaceHeight(x, z - 1));
        return (int) Math.max(alongX, alongZ);
    }

    private static int hash(int x, int z) {
        int h = x * 0x45D9F3B ^ z * 0x119DE1F3;
        return (h ^ (h >>> 16)) * 0x45D9F3B;
    }

    /** The block position the density functions are evaluated at during the fill. */
    private static final class Point implements DensityFunction.FunctionContext {
        int x;
        int y;
        int z;

        @Override
        public int blockX() {
            return x;
        }

        @Override
        public int blockY() {
            return y;
        }

        @Override
        public int blockZ() {
            return z;
        }
    }
}
