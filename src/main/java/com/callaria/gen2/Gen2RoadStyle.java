/*
 * Chooses road materials and edits the world for generated roads. Paving, stair, filler, fence and
 * lamp blocks come from the biome's name, its temperature and deterministic noise over block
 * coordinates, so the same inputs always give the same result. Block-state tests sort what is
 * found into natural ground, player builds, tree parts and clearable plants, which lets placement
 * avoid structures. paveChannel and placeSurfaceMarker write into a WorldGenLevel. surfaceAt reads
 * the configured override through Routes.cfg() on every call.
 */
package com.callaria.gen2;

import com.callaria.Routes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Gen2RoadStyle {
    private Gen2RoadStyle() {}

    /**
     * Blends a 4x4-block cell value (x>>2) with a 2x2-block cell value (x>>1, salt+1 so the two
     * layers differ), so materials form patches with slight edge noise; both inputs lie in [0,1),
     * so the result does too, e.g. coarse 0.5 and fine 1.0 give 0.44+0.12=0.56. Arithmetic shifts
     * floor negative coordinates (-1>>2 is -1), so cells stay the same width across zero.
     */
    static double patchRand(int x, int z, int salt) {
        double coarse = rand(x >> 2, z >> 2, salt);
        double fine = rand(x >> 1, z >> 1, salt + 1);
        return coarse * 0.88 + fine * 0.12;
    }

    /**
     * Multiplies each coordinate and the salt by large constants, mixes with xor-shifts and a
     * multiply, then keeps the top 53 bits and divides by 2^53 for a value in [0,1).
     */
    static double rand(int x, int z, int salt) {
        long h = (long) x * 341873128712L + (long) z * 132897987541L
                + (long) salt * -7046029254386353131L;
        h ^= h >>> 33; h *= -49064778989728563L; h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * Returns null when no override applies: a missing, blank or "random" setting, an unparsable
     * id, or an id that resolves to air. That last case includes unknown ids, because the block
     * registry falls back to air.
     */
    private static Block configuredPathBlock() {
        String id = Routes.cfg().path_block_material;
        if (id == null || id.isBlank() || id.equalsIgnoreCase("random")) return null;
        ResourceLocation ident = ResourceLocation.tryParse(id);
        if (ident == null) return null;
        Block block = BuiltInRegistries.BLOCK.get(ident);
        return block == Blocks.AIR ? null : block;
    }

    /**
     * Biome-name tests run before temperature tests, so a hot badlands uses the badlands palette
     * and not the desert one; a biome without a key gets an empty path and is sorted by
     * temperature alone. Example: temperature 0.8 with r=0.5 skips the branches for below 0.0 and
     * below 0.3 and returns cobblestone, since 0.4 <= 0.5 < 0.6.
     */
    public static Block surfaceAt(Holder<Biome> biome, int x, int z) {
        Block forced = configuredPathBlock();
        if (forced != null) return forced;
        double r = patchRand(x, z, 11);
        String path = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
        float t = biome.value().getBaseTemperature();
        if (path.contains("badlands"))
            return r < 0.4 ? Blocks.COBBLESTONE : r < 0.62 ? Blocks.CUT_RED_SANDSTONE
                 : r < 0.82 ? Blocks.GRAVEL : Blocks.STONE_BRICKS;
        if (path.contains("swamp") || path.contains("mangrove"))
            return r < 0.45 ? Blocks.PACKED_MUD : r < 0.7 ? Blocks.MUD_BRICKS
                 : r < 0.88 ? Blocks.MOSSY_COBBLESTONE : Blocks.COARSE_DIRT;
        if (path.contains("jungle"))
            return r < 0.4 ? Blocks.MOSSY_COBBLESTONE : r < 0.65 ? Blocks.MOSSY_STONE_BRICKS
                 : r < 0.85 ? Blocks.DIRT_PATH : Blocks.GRAVEL;
        if (path.contains("desert") || path.contains("beach") || t > 1.5)
            return r < 0.4 ? Blocks.COBBLESTONE : r < 0.62 ? Blocks.CUT_SANDSTONE
                 : r < 0.82 ? Blocks.GRAVEL : Blocks.STONE_BRICKS;
        if (t < 0.0)
            return r < 0.4 ? Blocks.STONE_BRICKS : r < 0.65 ? Blocks.COBBLESTONE
                 : r < 0.85 ? Blocks.CRACKED_STONE_BRICKS : Blocks.GRAVEL;
        if (t < 0.3)
            return r < 0.45 ? Blocks.COBBLESTONE : r < 0.7 ? Blocks.STONE_BRICKS
                 : r < 0.88 ? Blocks.ANDESITE : Blocks.GRAVEL;
        if (t < 0.9)
            return r < 0.4 ? Blocks.DIRT_PATH : r < 0.6 ? Blocks.COBBLESTONE
                 : r < 0.75 ? Blocks.MOSSY_COBBLESTONE : r < 0.9 ? Blocks.STONE_BRICKS : Blocks.GRAVEL;
        return r < 0.45 ? Blocks.DIRT_PATH : r < 0.68 ? Blocks.PACKED_MUD
             : r < 0.88 ? Blocks.SANDSTONE : Blocks.GRAVEL;
    }

    /**
     * Takes edgeHash bits from 11 upward modulo 12; floorMod keeps negative hashes in 0..11. For
     * example, 14336 >> 11 is 7, giving a mossy cobblestone wall.
     */
    public static Block handrailFence(long edgeHash) {
        return switch (Math.floorMod(edgeHash >> 11, 12)) {
            case 0 -> Blocks.OAK_FENCE;
            case 1 -> Blocks.SPRUCE_FENCE;
            case 2 -> Blocks.BIRCH_FENCE;
            case 3 -> Blocks.DARK_OAK_FENCE;
            case 4 -> Blocks.JUNGLE_FENCE;
            case 5 -> Blocks.ACACIA_FENCE;
            case 6 -> Blocks.COBBLESTONE_WALL;
            case 7 -> Blocks.MOSSY_COBBLESTONE_WALL;
            case 8 -> Blocks.STONE_BRICK_WALL;
            case 9 -> Blocks.MOSSY_STONE_BRICK_WALL;
            case 10 -> Blocks.ANDESITE_WALL;
            default -> Blocks.DIORITE_WALL;
        };
    }

    /**
     * Only the parity of edgeHash >> 17, that is bit 17, decides between lantern and torch.
     */
    public static Block lampCap(long edgeHash) {
        return Math.floorMod(edgeHash >> 17, 2) == 0 ? Blocks.LANTERN : Blocks.TORCH;
    }

    /**
     * Connects the two sides along the travel axis. Walls get a low side on each end and no centre
     * post, and other blocks get the CrossCollisionBlock booleans. The fence must have those
     * properties, or setValue throws IllegalArgumentException.
     */
    public static BlockState railFence(Block fence, boolean xTravel) {
        BlockState state = fence.defaultBlockState();
        if (fence instanceof WallBlock) {
            state = state.setValue(WallBlock.UP, false);
            return xTravel
                ? state.setValue(WallBlock.EAST_WALL, WallSide.LOW).setValue(WallBlock.WEST_WALL, WallSide.LOW)
                : state.setValue(WallBlock.NORTH_WALL, WallSide.LOW).setValue(WallBlock.SOUTH_WALL, WallSide.LOW);
        }
        return xTravel
            ? state.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true)
            : state.setValue(CrossCollisionBlock.NORTH, true).setValue(CrossCollisionBlock.SOUTH, true);
    }

    public static boolean isRailing(BlockState state) {
        return state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)
            || state.is(Blocks.LANTERN) || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)
            || state.is(Blocks.SEA_LANTERN) || state.is(Blocks.GLOWSTONE)
            || state.is(Blocks.SHROOMLIGHT) || state.is(Blocks.JACK_O_LANTERN);
    }

    /**
     * Anything replaceable counts, plus flowers and saplings even where they are not replaceable.
     */
    public static boolean isFragileDecoration(BlockState state) {
        return state.canBeReplaced() || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS);
    }

    /**
     * Desert and beach are tested first, so a name containing both "desert" and "badlands" gets
     * plain sandstone.
     */
    public static Block fillerAt(Holder<Biome> biome) {
        String path = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
        if (path.contains("desert") || path.contains("beach")) return Blocks.SANDSTONE;
        if (path.contains("badlands")) return Blocks.RED_SANDSTONE;
        return Blocks.DIRT;
    }

    public static BlockState stairFor(Block surface, Direction facing) {
        return stairBlockFor(surface).defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    public static boolean isStair(BlockState state) {
        return state.getBlock() instanceof StairBlock;
    }

    /**
     * Any surface without a stair of its own, such as gravel, dirt path or andesite, falls back to
     * cobblestone stairs.
     */
    private static Block stairBlockFor(Block surface) {
        if (surface == Blocks.SMOOTH_SANDSTONE || surface == Blocks.SANDSTONE || surface == Blocks.CUT_SANDSTONE)
            return Blocks.SANDSTONE_STAIRS;
        if (surface == Blocks.SMOOTH_RED_SANDSTONE || surface == Blocks.RED_SANDSTONE || surface == Blocks.CUT_RED_SANDSTONE)
            return Blocks.RED_SANDSTONE_STAIRS;
        if (surface == Blocks.PACKED_MUD || surface == Blocks.MUD_BRICKS)
            return Blocks.MUD_BRICK_STAIRS;
        if (surface == Blocks.STONE_BRICKS) return Blocks.STONE_BRICK_STAIRS;
        if (surface == Blocks.MOSSY_COBBLESTONE) return Blocks.MOSSY_COBBLESTONE_STAIRS;
        if (surface == Blocks.MOSSY_STONE_BRICKS) return Blocks.MOSSY_STONE_BRICK_STAIRS;
        if (surface == Blocks.OAK_PLANKS) return Blocks.OAK_STAIRS;
        return Blocks.COBBLESTONE_STAIRS;
    }

    /**
     * Because of the fallback in stairBlockFor, a gravel surface also matches cobblestone stairs.
     */
    public static boolean isSurface(BlockState state, Block surface) {
        return state.is(surface) || state.is(stairBlockFor(surface));
    }

    public static boolean isPlankSurface(BlockState state) {
        return state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_STAIRS);
    }

    public static boolean isIce(BlockState state) {
        return state.is(BlockTags.ICE);
    }

    /**
     * Returns at once on an ice top. Otherwise walks down through fluid, including waterlogged
     * blocks, until the first block with no fluid, turning kelp and seagrass into plain water on
     * the way. That block becomes the bed: forcedFloor first, then sea lantern, else gravel for
     * noise below 0.65 and cobblestone otherwise. If surfaceY is already air the loop stops at
     * once and nothing is placed; the walk also stops at the minimum build height.
     */
    public static void paveChannel(WorldGenLevel world, int x, int z, int surfaceY,
                                   boolean seaLanternFloor, Block forcedFloor) {
        BlockPos top = new BlockPos(x, surfaceY, z);
        if (isIce(world.getBlockState(top))) return;
        int y = surfaceY;
        while (y > world.getMinBuildHeight()) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = world.getBlockState(pos);
            if (state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)
                    || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)) {
                world.setBlock(pos, Blocks.WATER.defaultBlockState(), 2);
                y--;
            } else if (state.getFluidState().isEmpty()) {
                break;
            } else {
                y--;
            }
        }
        BlockPos floor = new BlockPos(x, y, z);
        if (!world.getBlockState(floor).isAir()) {
            double r = patchRand(x, z, 13);
            Block bed = forcedFloor != null ? forcedFloor
                : seaLanternFloor ? Blocks.SEA_LANTERN
                : (r < 0.65 ? Blocks.GRAVEL : Blocks.COBBLESTONE);
            world.setBlock(floor, bed.defaultBlockState(), 2);
        }
    }

    /**
     * Deepest block, counted below the surface, that a water marker pillar may fill.
     */
    private static final int MARKER_PILLAR_DEPTH = 6;
    /**
     * Dry-shore markers are allowed only within this many blocks above or below sea level.
     */
    private static final int SHORE_MARKER_RISE = 3;

    /**
     * The heightmap gives the first free y above the top non-leaf block, so minus one is that
     * block itself. Ice takes a marker on top only up to seaLevel+1. Dry ground takes one within
     * ±3 of sea level, on natural non-build ground with a replaceable block above; with sea level
     * 63, a surface at 67 fails. In water the surface block itself becomes rock and a pillar grows
     * downward. Returns whether anything was placed.
     */
    public static boolean placeSurfaceMarker(WorldGenLevel world, int x, int z, int seaLevel,
                                             Block forced, boolean lit) {
        int surfaceY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos surface = new BlockPos(x, surfaceY, z);
        BlockState here = world.getBlockState(surface);
        Block rock = forced != null ? forced : rockMarker(x, z);

        if (isIce(here)) {
            if (surfaceY > seaLevel + 1) return false;
            BlockPos onIce = surface.above();
            if (!world.getBlockState(onIce).canBeReplaced()) return false;
            world.setBlock(onIce, rock.defaultBlockState(), 2);
            return true;
        }
        if (!here.getFluidState().is(FluidTags.WATER)) {
            if (surfaceY > seaLevel + SHORE_MARKER_RISE
                    || surfaceY < seaLevel - SHORE_MARKER_RISE) return false;
            if (isBuild(world, surface, here) || !isNatural(here)) return false;
            BlockPos onShore = surface.above();
            if (!world.getBlockState(onShore).canBeReplaced()) return false;
            world.setBlock(onShore, rock.defaultBlockState(), 2);
            return true;
        }
        world.setBlock(surface, rock.defaultBlockState(), 2);
        for (int d = 1; d <= MARKER_PILLAR_DEPTH; d++) {
            BlockPos p = surface.below(d);
            BlockState s = world.getBlockState(p);
            // Open means plain water or a water-filled block with no collision shape, such as
            // kelp; the pillar stops at the first other block or at any build.
            boolean open = s.is(Blocks.WATER)
                || (s.getFluidState().is(FluidTags.WATER) && s.getCollisionShape(world, p).isEmpty());
            if (!open || isBuild(world, p, s)) break;
            Block block = lit && d == 1 ? Blocks.SEA_LANTERN : rock;
            world.setBlock(p, block.defaultBlockState(), 2);
        }
        return true;
    }

    /**
     * Salt 43 keeps this noise separate from the paving noise; about 60% of markers are plain
     * cobblestone.
     */
    private static Block rockMarker(int x, int z) {
        return patchRand(x, z, 43) < 0.60 ? Blocks.COBBLESTONE : Blocks.MOSSY_COBBLESTONE;
    }

    /**
     * Road materials themselves, such as cobblestone, stone bricks, dirt path and the road stairs,
     * count as natural, so earlier road blocks are treated as ground. Terracotta is matched by id
     * suffix, which takes every colour and leaves out glazed kinds.
     */
    public static boolean isNatural(BlockState state) {
        if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
            || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.SNOW)
            || state.is(BlockTags.LEAVES)
            || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY) || state.is(Blocks.MUD)
            || state.is(Blocks.SANDSTONE) || state.is(Blocks.SMOOTH_SANDSTONE)
            || state.is(Blocks.CUT_SANDSTONE) || state.is(Blocks.CUT_RED_SANDSTONE)
            || state.is(Blocks.RED_SANDSTONE) || state.is(Blocks.SMOOTH_RED_SANDSTONE)
            || state.is(Blocks.DIRT_PATH) || state.is(Blocks.COBBLESTONE)
            || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.STONE_BRICKS)
            || state.is(Blocks.CRACKED_STONE_BRICKS) || state.is(Blocks.MOSSY_STONE_BRICKS)
            || state.is(Blocks.POLISHED_ANDESITE) || state.is(Blocks.PACKED_MUD)
            || state.is(Blocks.MUD_BRICKS) || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.CALCITE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) {
            return true;
        }
        if (isRoadStair(state)) return true;
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return id.endsWith("terracotta") && !id.contains("glazed");
    }

    private static boolean isRoadStair(BlockState state) {
        return state.is(Blocks.COBBLESTONE_STAIRS) || state.is(Blocks.MOSSY_COBBLESTONE_STAIRS)
            || state.is(Blocks.STONE_BRICK_STAIRS) || state.is(Blocks.MOSSY_STONE_BRICK_STAIRS)
            || state.is(Blocks.SANDSTONE_STAIRS) || state.is(Blocks.RED_SANDSTONE_STAIRS)
            || state.is(Blocks.MUD_BRICK_STAIRS);
    }

    /**
     * Air, anything holding fluid (waterlogged blocks too), replaceable and natural blocks are
     * never builds. A log counts as a build only with no leaves near it, as in a log wall. Any
     * other block is a build unless it is clearable vegetation, so crops count as builds.
     */
    public static boolean isBuild(WorldGenLevel world, BlockPos pos, BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.canBeReplaced() || isNatural(state)) return false;
        if (state.is(BlockTags.LOGS)) return !looksLikeTree(world, pos);
        return !isClearableVegetation(state);
    }

    public static boolean isClearableVegetation(BlockState state) {
        Block block = state.getBlock();
        // Farm crops and stems are never treated as clearable.
        if (block instanceof CropBlock || block instanceof StemBlock
                || block instanceof AttachedStemBlock) return false;
        // Crops and stems are rejected above before this BushBlock test, since they subclass it.
        if (block instanceof CocoaBlock
                || block instanceof SweetBerryBushBlock || block instanceof BushBlock
                || block instanceof GrowingPlantBlock || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)) return true;
        // Ids are matched by path only, in any namespace, so plants from other mods with these
        // name patterns also count as clearable.
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return id.contains("apricorn") || id.contains("wildflower") || id.contains("_bush")
            || id.endsWith("_fruit") || id.endsWith("_berries");
    }

    /**
     * Starts at the top non-leaf motion-blocking block and steps down past trees, bamboo, cactus,
     * sugar cane and mushroom blocks to reach ground, stopping at the minimum build height.
     */
    public static int groundTop(WorldGenLevel world, int x, int z) {
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int bottom = world.getMinBuildHeight();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (y > bottom && isCanopy(world, pos.set(x, y, z), world.getBlockState(pos))) {
            y--;
        }
        return y;
    }

    private static boolean isCanopy(WorldGenLevel world, BlockPos pos, BlockState state) {
        return isTreePart(world, pos, state)
            || state.is(Blocks.BAMBOO) || state.is(Blocks.BAMBOO_SAPLING)
            || state.is(Blocks.CACTUS) || state.is(Blocks.SUGAR_CANE)
            || state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
            || state.is(Blocks.RED_MUSHROOM_BLOCK);
    }

    /**
     * Leaves always count; a log counts only if looksLikeTree finds leaves around it.
     */
    public static boolean isTreePart(WorldGenLevel world, BlockPos pos, BlockState state) {
        if (state.is(BlockTags.LEAVES)) return true;
        if (state.is(BlockTags.LOGS)) return looksLikeTree(world, pos);
        return false;
    }

    /**
     * Scans a 5x5 area from the log's own level up five layers, 150 positions, and returns at the
     * first leaves; leaves below the log are never checked.
     */
    private static boolean looksLikeTree(WorldGenLevel world, BlockPos logPos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= 5; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (world.getBlockState(m.set(logPos.getX() + dx, logPos.getY() + dy, logPos.getZ() + dz))
                            .is(BlockTags.LEAVES)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Any block whose fluid state is water counts, waterlogged blocks included.
     */
    public static boolean isWaterColumn(BlockState topState) {
        return topState.getFluidState().is(FluidTags.WATER);
    }
}
