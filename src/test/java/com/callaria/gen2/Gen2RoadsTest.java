package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.client.Gen2MapClient;
import com.callaria.route.RouteEvents;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/**
 * Jobs 4, 6, 7, 8, 12 and 19 on seed 42 (the README's): spawn in a village, then a teleport to the
 * middle of the road to the next village, with Cobblemon Picnic present.
 */
class Gen2RoadsTest {
    /** The player's chunk after the teleport to 215, -17. */
    private static final int CX = 13, CZ = -2;

    @TempDir
    Path game;

    @Test
    void roadsStandBetweenVillagesAndAreFoundOnTheWay() throws Exception {
        List<String> seen = new ArrayList<>();
        int[] map = new int[1];
        Set<Long> atJoin = new HashSet<>();
        PlayerEvent.PLAYER_JOIN.register(player -> {
            for (int x = -32; x <= 32; x++) {
                for (int z = -32; z <= 32; z++) {
                    if (player.serverLevel().getChunkSource().hasChunk(x, z)) atJoin.add(ChunkPos.asLong(x, z));
                }
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(server -> look(server.overworld(), atJoin, seen));
        RouteEvents.onRouteDiscovered((world, edge) -> seen.add("route event"));
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> map[0] = Gen2MapClient.colorAt(CX, CZ));

        String out = GameRun.play(game, 42L, List.of("cobblemon_picnic"), false,
                "/routes debug settlements", "/tp 215 90 -17", "wait 60", "stop");

        // 6: spawn moved into a village.
        assertTrue(seen.contains("spawn in town"), seen + out);
        // 4: the planned cells around the player are paved.
        assertTrue(seen.contains("paved"), seen.toString());
        // 7: town and route discovered, a signpost names the route, the client map holds the road.
        assertTrue(out.contains("[toast] Waypoint discovered — Route 1"), out);
        assertTrue(seen.contains("sign"), seen.toString());
        assertTrue(map[0] != 0, "no road paint on the client's map");
        assertTrue(seen.contains("route event"), seen.toString());
        // 8: chunks along the roads, out of the player's view, were generated while he stood there.
        assertTrue(seen.contains("warmed"), seen.toString());
        // 12: the settlements survey confirms its candidates in the world.
        assertTrue(out.matches("(?s).*confirmed [1-9]\\d*, PHANTOM 0 .*"), out);
        // 19: a rest stop got a picnic table stocked with bread.
        assertTrue(seen.contains("picnic"), seen.toString());
    }

    private static void look(ServerLevel world, Set<Long> atJoin, List<String> seen) {
        BlockPos spawn = world.getSharedSpawnPos();
        ChunkPos spawnChunk = new ChunkPos(spawn);
        if (world.structureManager().startsForStructure(spawnChunk, s -> SettlementScanner.isSettlementStructure(world, s))
                .stream().anyMatch(s -> s.getBoundingBox().intersects(spawn.getX(), spawn.getZ(), spawn.getX(), spawn.getZ()))) {
            seen.add("spawn in town");
        }
        int cells = 0, paved = 0;
        for (SettlementGraph.Edge edge : RoadNetwork.edgesTouching(world, CX, CZ)) {
            for (long cell : RoutePlanner.plan(world, edge).cells()) {
                int x = RoutePlanner.unpackX(cell), z = RoutePlanner.unpackZ(cell);
                LevelChunk chunk = world.getChunkSource().getChunk(x >> 4, z >> 4, false);
                if (chunk == null) continue;
                // Loaded since the player joined, and out of his view: ticketed ahead along the road.
                int far = Math.max(Math.abs((x >> 4) - CX), Math.abs((z >> 4) - CZ));
                if (far > 3 && !atJoin.contains(chunk.getPos().toLong())) seen.add("warmed");
                if (far > 2) continue;
                cells++;
                BlockState top = chunk.getBlockState(new BlockPos(x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z));
                if (!top.is(Blocks.GRASS_BLOCK) && !top.is(Blocks.DIRT)) paved++;
            }
        }
        if (cells > 30 && paved * 10 >= cells * 9) seen.add("paved");
        for (int x = CX - 3; x <= CX + 3; x++) {
            for (int z = CZ - 3; z <= CZ + 3; z++) {
                LevelChunk chunk = world.getChunkSource().getChunk(x, z, false);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntitiesView()) {
                    if (be instanceof SignBlockEntity sign && sign.getText(true).getMessage(1, false).getString().startsWith("Route ")) {
                        seen.add("sign");
                    }
                    if (BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).toString().equals("cobblemon_picnic:basic_picnic_table")
                            && be.saveWithoutMetadata(world.registryAccess()).toString().contains("minecraft:bread")) {
                        seen.add("picnic");
                    }
                }
            }
        }
    }
}
