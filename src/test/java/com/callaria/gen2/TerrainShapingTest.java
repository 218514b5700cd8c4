package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;
import com.callaria.config.WorldRulesData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.StandInTerrain;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 5: with terrain shaping on, the Beardifier mixin carves new road chunks' ground in the noise fill. */
class TerrainShapingTest {
    @TempDir
    Path game;

    @Test
    void noiseFillCarvesTheGroundUnderNewRoads() throws Exception {
        WorldRulesData rules = WorldRulesData.type().constructor().get();
        rules.configureWorld(WorldRules.defaults().with("spawn_pregen_chunks", 0));
        // Written into the world folder before the game starts, so the world loads with these
        // rules.
        rules.save(game.resolve("world/data/" + WorldRulesData.KEY + ".dat"), null);

        GameRun.play(game, 42L, List.of(), false, "wait 20", "stop");

        // The seed's own ground has its dirt at most three blocks deep. Where the fill carved it
        // for a road, the surface was laid lower, so dirt lies where the seed leaves stone.
        // Chunks a structure reaches are left out: its own beard shapes them as well.
        StandInTerrain seed = new StandInTerrain(42L);
        // Counts columns with dirt four blocks below the seed's surface.
        int lowered = 0;
        try (Stream<Path> files = Files.list(game.resolve("world/region"))) {
            for (Path file : files.toList()) {
                CompoundTag chunk = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                // A chunk with any structure reference is skipped.
                if (!chunk.getCompound("structures").getCompound("References").getAllKeys().isEmpty()) continue;
                for (Tag entry : chunk.getList("sections", Tag.TAG_COMPOUND)) {
                    CompoundTag tag = (CompoundTag) entry;
                    ListTag names = tag.getList("palette", Tag.TAG_COMPOUND);
                    BlockState[] palette = new BlockState[names.size()];
                    for (int i = 0; i < palette.length; i++) {
                        // Only block names are read, so each state is the block's default;
                        // is(Blocks.DIRT) tests the block alone, so lost properties do not matter.
                        palette[i] = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(
                                ((CompoundTag) names.get(i)).getString("Name"))).defaultBlockState();
                    }
                    LevelChunkSection section = LevelChunkSection.fromPacked(palette, tag.getLongArray("data"));
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            // The top solid block's Y: a surface height of 64.3 gives ceil 65,
                            // minus 1 is 64.
                            int top = (int) Math.ceil(seed.surfaceHeight(chunk.getInt("xPos") * 16 + x,
                                    chunk.getInt("zPos") * 16 + z)) - 1;
                            // Four below the top, made local to this section: top 64 in section Y
                            // 3 gives 60 - 48 = 12.
                            int y = top - 4 - tag.getByte("Y") * 16;
                            // Outside 0 to 15 the block lies in another section, which gets its
                            // own pass.
                            if (y >= 0 && y < 16 && section.getBlockState(x, y, z).is(Blocks.DIRT)) lowered++;
                        }
                    }
                }
            }
        }
        assertTrue(lowered > 0, "no ground carved under a road");
    }
}
