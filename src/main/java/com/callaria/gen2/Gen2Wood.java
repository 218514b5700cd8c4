package com.callaria.gen2;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The wood palette a building is built from, taken from the <em>biome it stands in</em>: a timber hall
 * wears spruce in a taiga and acacia on a savanna.
 */
public final class Gen2Wood {

    /** The fence, hanging sign, sign and planks of one wood type. */
    public record Set(Block fence, Block hangingSign, Block sign, Block planks) {}

    /** Oak, the ground state: what every biome without its own wood answers. */
    private static final Set OAK = new Set(Blocks.OAK_FENCE, Blocks.OAK_HANGING_SIGN,
            Blocks.OAK_SIGN, Blocks.OAK_PLANKS);

    private static final Set SPRUCE = new Set(Blocks.SPRUCE_FENCE, Blocks.SPRUCE_HANGING_SIGN,
            Blocks.SPRUCE_SIGN, Blocks.SPRUCE_PLANKS);
    private static final Set BIRCH = new Set(Blocks.BIRCH_FENCE, Blocks.BIRCH_HANGING_SIGN,
            Blocks.BIRCH_SIGN, Blocks.BIRCH_PLANKS);
    private static final Set JUNGLE = new Set(Blocks.JUNGLE_FENCE, Blocks.JUNGLE_HANGING_SIGN,
            Blocks.JUNGLE_SIGN, Blocks.JUNGLE_PLANKS);
    private static final Set ACACIA = new Set(Blocks.ACACIA_FENCE, Blocks.ACACIA_HANGING_SIGN,
            Blocks.ACACIA_SIGN, Blocks.ACACIA_PLANKS);
    private static final Set DARK_OAK = new Set(Blocks.DARK_OAK_FENCE, Blocks.DARK_OAK_HANGING_SIGN,
            Blocks.DARK_OAK_SIGN, Blocks.DARK_OAK_PLANKS);
    private static final Set MANGROVE = new Set(Blocks.MANGROVE_FENCE, Blocks.MANGROVE_HANGING_SIGN,
            Blocks.MANGROVE_SIGN, Blocks.MANGROVE_PLANKS);
    private static final Set CHERRY = new Set(Blocks.CHERRY_FENCE, Blocks.CHERRY_HANGING_SIGN,
            Blocks.CHERRY_SIGN, Blocks.CHERRY_PLANKS);
    private static final Set BAMBOO = new Set(Blocks.BAMBOO_FENCE, Blocks.BAMBOO_HANGING_SIGN,
            Blocks.BAMBOO_SIGN, Blocks.BAMBOO_PLANKS);

    private Gen2Wood() {}

    /** The oak set, the default wood. */
    public static Set oak() {
        return OAK;
    }

    /** The wood of the biome at this position. */
    public static Set at(WorldGenLevel world, int x, int y, int z) {
        try {
            // The biome is read at the given y, so underground or tall placements can see a
            // different biome than the surface.
            return of(world.getBiome(new BlockPos(x, y, z)));
        } catch (Exception e) {
            // Every exception from the lookup or classification is swallowed into oak.
            return OAK; // a failed biome lookup falls back to oak rather than failing the build
        }
    }

    /** Specific biomes first, then the broad groups by tag. */
    private static Set of(Holder<Biome> biome) {
        // Order matters: the specific biomes are checked before the tags, since a biome such as
        // bamboo jungle also carries the broader jungle tag.
        if (biome.is(Biomes.CHERRY_GROVE)) return CHERRY;
        if (biome.is(Biomes.MANGROVE_SWAMP)) return MANGROVE;
        if (biome.is(Biomes.BAMBOO_JUNGLE)) return BAMBOO;
        if (biome.is(Biomes.DARK_FOREST)) return DARK_OAK;
        if (biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.OLD_GROWTH_BIRCH_FOREST)) return BIRCH;
        if (biome.is(BiomeTags.IS_JUNGLE)) return JUNGLE;
        if (biome.is(BiomeTags.IS_SAVANNA)) return ACACIA;
        // Badlands deliberately share the dark oak set with the dark forest.
        if (biome.is(BiomeTags.IS_BADLANDS)) return DARK_OAK;
        // Taiga is checked after the specific biomes and the jungle, savanna and badlands tags, so
        // a biome with several tags takes the first match.
        if (biome.is(BiomeTags.IS_TAIGA) || biome.is(BiomeTags.IS_MOUNTAIN)) return SPRUCE;
        return OAK;
    }
}
