// Stand-in for Minecraft's Blocks, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * The blocks the mod names, each registered in {@link BuiltInRegistries#BLOCK} under its
 * minecraft: id, with the block tags the mod tests bound at the end.
 */
public final class Blocks {
    /**
     * A plain Block here, while Minecraft builds air from its own AirBlock class.
     */
    public static final Block AIR = register("air", new Block(props().air().noCollission().replaceable()));
    /**
     * Water's states here carry no level property, unlike the game's water, whose states hold a
     * level from 0 to 15.
     */
    public static final Block WATER = register("water",
            new LiquidBlock(Fluids.WATER, props().noCollission().replaceable()));

    public static final Block STONE = solid("stone");
    public static final Block ANDESITE = solid("andesite");
    public static final Block POLISHED_ANDESITE = solid("polished_andesite");
    public static final Block CALCITE = solid("calcite");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone");
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = solid("mossy_stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = solid("cracked_stone_bricks");
    /**
     * These are plain here, while in the game grass block, podzol and mycelium carry a snowy
     * property.
     */
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block DIRT = solid("dirt");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block ROOTED_DIRT = solid("rooted_dirt");
    public static final Block PODZOL = solid("podzol");
    public static final Block MYCELIUM = solid("mycelium");
    public static final Block MOSS_BLOCK = solid("moss_block");
    public static final Block MUD = solid("mud");
    public static final Block PACKED_MUD = solid("packed_mud");
    public static final Block MUD_BRICKS = solid("mud_bricks");
    public static final Block CLAY = solid("clay");
    /**
     * Gravel, sand and red sand are plain here, while the game's versions fall when left
     * unsupported.
     */
    public static final Block GRAVEL = solid("gravel");
    public static final Block SAND = solid("sand");
    public static final Block RED_SAND = solid("red_sand");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block CUT_SANDSTONE = solid("cut_sandstone");
    public static final Block SMOOTH_SANDSTONE = solid("smooth_sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block CUT_RED_SANDSTONE = solid("cut_red_sandstone");
    public static final Block SMOOTH_RED_SANDSTONE = solid("smooth_red_sandstone");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block PACKED_ICE = solid("packed_ice");
    public static final Block BLUE_ICE = solid("blue_ice");
    /**
     * No axis property here, unlike the game's logs.
     */
    public static final Block STRIPPED_OAK_LOG = solid("stripped_oak_log");
    public static final Block GLOWSTONE = solid("glowstone");
    public static final Block SEA_LANTERN = solid("sea_lantern");
    public static final Block SHROOMLIGHT = solid("shroomlight");
    /**
     * No facing property here, unlike the game's jack o'lantern, which faces one of four
     * horizontal sides.
     */
    public static final Block JACK_O_LANTERN = solid("jack_o_lantern");
    /**
     * The game's mushroom blocks carry six side booleans, and these three carry none.
     */
    public static final Block BROWN_MUSHROOM_BLOCK = solid("brown_mushroom_block");
    public static final Block RED_MUSHROOM_BLOCK = solid("red_mushroom_block");
    public static final Block MUSHROOM_STEM = solid("mushroom_stem");
    public static final Block SPONGE = solid("sponge");
    public static final Block JIGSAW = solid("jigsaw");

    public static final Block DIRT_PATH = register("dirt_path", new Block(props().notFullBlock()));
    /**
     * In the game cactus and sugar cane carry an age property, bamboo carries age, leaves and
     * stage, and campfire carries facing, lit, signal fire and waterlogged, but here none of them
     * do.
     */
    public static final Block CACTUS = register("cactus", new Block(props().notFullBlock()));
    public static final Block BAMBOO = register("bamboo", new Block(props().notFullBlock()));
    public static final Block CAMPFIRE = register("campfire", new Block(props().notFullBlock()));
    // A thin snow layer: stand-in, one layer only (no layers property).
    public static final Block SNOW = register("snow", new Block(props().noCollission().replaceable()));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(props().noCollission()));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(props().noCollission()));
    public static final Block TORCH = register("torch", new Block(props().noCollission()));
    /**
     * No facing property here, unlike the game's wall torch.
     */
    public static final Block WALL_TORCH = register("wall_torch", new Block(props().noCollission()));
    public static final Block LANTERN = register("lantern", new LanternBlock(props().notFullBlock()));
    public static final Block LADDER = register("ladder", new LadderBlock(props().notFullBlock()));
    public static final Block CHEST = register("chest", new ChestBlock(props().notFullBlock()));

    // Water plants: their block space holds water.
    public static final Block SEAGRASS = register("seagrass",
            new BushBlock(props().noCollission().replaceable()) {
                @Override
                protected FluidState getFluidState(BlockState state) {
                    return Fluids.WATER.defaultFluidState();
                }
            });
    /**
     * The game's tall seagrass has an upper and lower half property, and this one has none.
     */
    public static final Block TALL_SEAGRASS = register("tall_seagrass",
            new BushBlock(props().noCollission().replaceable()) {
                @Override
                protected FluidState getFluidState(BlockState state) {
                    return Fluids.WATER.defaultFluidState();
                }
            });
    /**
     * The game's kelp carries an age property, and this one has none.
     */
    public static final Block KELP = register("kelp",
            new GrowingPlantBlock(props().noCollission()) {
                @Override
                protected FluidState getFluidState(BlockState state) {
                    return Fluids.WATER.defaultFluidState();
                }
            });
    public static final Block KELP_PLANT = register("kelp_plant",
            new GrowingPlantBlock(props().noCollission()) {
                @Override
                protected FluidState getFluidState(BlockState state) {
                    return Fluids.WATER.defaultFluidState();
                }
            });

    public static final Block COBBLESTONE_STAIRS = stairs("cobblestone_stairs");
    public static final Block MOSSY_COBBLESTONE_STAIRS = stairs("mossy_cobblestone_stairs");
    public static final Block STONE_BRICK_STAIRS = stairs("stone_brick_stairs");
    public static final Block MOSSY_STONE_BRICK_STAIRS = stairs("mossy_stone_brick_stairs");
    public static final Block SANDSTONE_STAIRS = stairs("sandstone_stairs");
    public static final Block RED_SANDSTONE_STAIRS = stairs("red_sandstone_stairs");
    public static final Block MUD_BRICK_STAIRS = stairs("mud_brick_stairs");
    public static final Block OAK_STAIRS = stairs("oak_stairs");

    public static final Block COBBLESTONE_WALL = wall("cobblestone_wall");
    public static final Block MOSSY_COBBLESTONE_WALL = wall("mossy_cobblestone_wall");
    public static final Block STONE_BRICK_WALL = wall("stone_brick_wall");
    public static final Block MOSSY_STONE_BRICK_WALL = wall("mossy_stone_brick_wall");
    public static final Block ANDESITE_WALL = wall("andesite_wall");
    public static final Block DIORITE_WALL = wall("diorite_wall");

    // Each wood: planks, fence, standing sign, hanging sign.
    public static final Block OAK_PLANKS = solid("oak_planks");
    public static final Block OAK_FENCE = fence("oak");
    public static final Block OAK_SIGN = sign("oak");
    public static final Block OAK_HANGING_SIGN = hangingSign("oak");
    public static final Block SPRUCE_PLANKS = solid("spruce_planks");
    public static final Block SPRUCE_FENCE = fence("spruce");
    public static final Block SPRUCE_SIGN = sign("spruce");
    public static final Block SPRUCE_HANGING_SIGN = hangingSign("spruce");
    public static final Block BIRCH_PLANKS = solid("birch_planks");
    public static final Block BIRCH_FENCE = fence("birch");
    public static final Block BIRCH_SIGN = sign("birch");
    public static final Block BIRCH_HANGING_SIGN = hangingSign("birch");
    public static final Block JUNGLE_PLANKS = solid("jungle_planks");
    public static final Block JUNGLE_FENCE = fence("jungle");
    public static final Block JUNGLE_SIGN = sign("jungle");
    public static final Block JUNGLE_HANGING_SIGN = hangingSign("jungle");
    public static final Block ACACIA_PLANKS = solid("acacia_planks");
    public static final Block ACACIA_FENCE = fence("acacia");
    public static final Block ACACIA_SIGN = sign("acacia");
    public static final Block ACACIA_HANGING_SIGN = hangingSign("acacia");
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks");
    public static final Block DARK_OAK_FENCE = fence("dark_oak");
    public static final Block DARK_OAK_SIGN = sign("dark_oak");
    public static final Block DARK_OAK_HANGING_SIGN = hangingSign("dark_oak");
    public static final Block MANGROVE_PLANKS = solid("mangrove_planks");
    public static final Block MANGROVE_FENCE = fence("mangrove");
    public static final Block MANGROVE_SIGN = sign("mangrove");
    public static final Block MANGROVE_HANGING_SIGN = hangingSign("mangrove");
    public static final Block CHERRY_PLANKS = solid("cherry_planks");
    public static final Block CHERRY_FENCE = fence("cherry");
    public static final Block CHERRY_SIGN = sign("cherry");
    public static final Block CHERRY_HANGING_SIGN = hangingSign("cherry");
    public static final Block BAMBOO_PLANKS = solid("bamboo_planks");
    public static final Block BAMBOO_FENCE = fence("bamboo");
    public static final Block BAMBOO_SIGN = sign("bamboo");
    public static final Block BAMBOO_HANGING_SIGN = hangingSign("bamboo");

    static {
        // Each tag holds just the blocks listed here, while the game's tags come from data packs
        // and hold more, such as ice and frosted ice in #minecraft:ice.
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, ANDESITE);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, ROOTED_DIRT, MOSS_BLOCK, MUD);
        tag(BlockTags.SAND, SAND, RED_SAND);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK);
        tag(BlockTags.ICE, PACKED_ICE, BLUE_ICE);
        tag(BlockTags.LOGS, STRIPPED_OAK_LOG);
        tag(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS,
                DARK_OAK_PLANKS, MANGROVE_PLANKS, CHERRY_PLANKS, BAMBOO_PLANKS);
        tag(BlockTags.WOODEN_STAIRS, OAK_STAIRS);
        tag(BlockTags.FENCES, OAK_FENCE, SPRUCE_FENCE, BIRCH_FENCE, JUNGLE_FENCE, ACACIA_FENCE,
                DARK_OAK_FENCE, MANGROVE_FENCE, CHERRY_FENCE, BAMBOO_FENCE);
        tag(BlockTags.WALLS, COBBLESTONE_WALL, MOSSY_COBBLESTONE_WALL, STONE_BRICK_WALL,
                MOSSY_STONE_BRICK_WALL, ANDESITE_WALL, DIORITE_WALL);
    }

    private Blocks() {}

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block solid(String id) {
        return register(id, new Block(props()));
    }

    private static Block stairs(String id) {
        return register(id, new StairBlock(props().notFullBlock()));
    }

    private static Block wall(String id) {
        return register(id, new WallBlock(props().notFullBlock()));
    }

    private static Block fence(String wood) {
        return register(wood + "_fence", new FenceBlock(props().notFullBlock()));
    }

    private static Block sign(String wood) {
        return register(wood + "_sign", new StandingSignBlock(props().noCollission()));
    }

    private static Block hangingSign(String wood) {
        return register(wood + "_hanging_sign", new CeilingHangingSignBlock(props().noCollission()));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", id), block);
    }

    private static void tag(TagKey<Block> tag, Block... members) {
        BuiltInRegistries.BLOCK.bindTag(tag, List.of(members));
    }
}
