package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.client.Gen2MapClient;
import com.callaria.route.RouteEvents;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * middle of the road to the next village and back, with Cobblemon Picnic present.
 */
class Gen2RoadsTest {
    /** The player's chunk after the teleport to 215, -17. */
    private static final int CX = 13, CZ = -2;

    @TempDir
    Path game;

    @Test
    void roadsStandBetweenVillagesAndAreFoundOnTheWay() throws Exception {
        List<String> seen = new ArrayList<>();
        // One-element arrays let the lambdas below write results that the test reads after the
        // game.
        int[] map = new int[1];
        Set<Long> atJoin = new HashSet<>();
        BlockPos[] spawnSign = new BlockPos[1];
        PlayerEvent.PLAYER_JOIN.register(player -> {
            // This records which chunks are loaded at join, so that "warmed" later counts only
            // chunks loaded afterwards.
            for (int x = -32; x <= 32; x++) {
                for (int z = -32; z <= 32; z++) {
                    LevelChunk chunk = player.serverLevel().getChunkSource().getChunk(x, z, false);
                    if (chunk == null) continue;
                    atJoin.add(ChunkPos.asLong(x, z));
                    // A sign in the spawn village, in view again once the player is back at 71, 103.
                    for (BlockEntity be : chunk.getBlockEntitiesView()) {
                        // Within 2 chunks of chunk 4, 6, which holds spawn at 71, 103.
                        if (be instanceof SignBlockEntity && Math.abs(x - 4) <= 2 && Math.abs(z - 6) <= 2) spawnSign[0] = be.getBlockPos();
                    }
                }
            }
        });
        // Sign text queued while the sign's chunk is unloaded is written once the chunk is back.
        boolean[] queued = new boolean[1];
        TickEvent.SERVER_POST.register(server -> {
            BlockPos at = spawnSign[0];
            // The sign is queued once, and only while its chunk is unloaded, that is, while the
            // player is away at the road.
            if (at != null && !queued[0] && !server.overworld().getChunkSource().hasChunk(at.getX() >> 4, at.getZ() >> 4)) {
                Gen2Signs.queueTownSign(server.overworld(), at, "Elsewhere");
                queued[0] = true;
            }
        });
        List<CompletableFuture<Void>> work = new ArrayList<>();
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            look(server.overworld(), atJoin, seen);
            // The chunk may be unloaded at the stop, so a null skips the check.
            LevelChunk chunk = queued[0] ? server.overworld().getChunkSource().getChunk(spawnSign[0].getX() >> 4, spawnSign[0].getZ() >> 4, false) : null;
            if (chunk != null && chunk.getBlockEntity(spawnSign[0]) instanceof SignBlockEntity sign
                    && sign.getText(true).getMessage(2, false).getString().equals("Elsewhere")) seen.add("late sign");
            // More tasks than workers, so some are still queued when the stop shuts the pool down.
            for (int i = 0; i < 6; i++) work.add(RouteWorkers.runAsync(RouteWorkers.Role.IDLE, () -> {
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
        });
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            try {
                // A future still hanging after 10 seconds fails here. Its exception text is kept
                // so the assertion shows it.
                CompletableFuture.allOf(work.toArray(CompletableFuture[]::new)).get(10, TimeUnit.SECONDS);
                seen.add("workers wound down");
            } catch (Exception e) {
                seen.add(e.toString());
            }
        });
        RouteEvents.onRouteDiscovered((world, edge) -> seen.add("route event"));
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> map[0] = Gen2MapClient.colorAt(CX, CZ));

        // The player waits 200 ticks on the road for paving and warming, then goes back to spawn
        // so the sign's chunk loads again.
        String out = GameRun.play(game, 42L, List.of("cobblemon_picnic"), false,
                "/routes debug settlements", "/tp 215 90 -17", "wait 200", "/tp 71 90 103", "wait 40", "stop");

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
        // 4: sign text waits for its chunk; the stop leaves no worker's future hanging.
        assertTrue(seen.contains("late sign"), seen.toString());
        assertTrue(seen.contains("workers wound down"), seen.toString());
    }

    @Test
    void signsFaceTheirTarget() {
        // Rotation 0 turns a sign's front to the south, 12 to the east.
        assertEquals(0, Gen2Signpost.facingRotation(0, 0, 0, 10));
        assertEquals(12, Gen2Signpost.facingRotation(0, 0, 10, 0));
    }

    private static void look(ServerLevel world, Set<Long> atJoin, List<String> seen) {
        BlockPos spawn = world.getSharedSpawnPos();
        ChunkPos spawnChunk = new ChunkPos(spawn);
        // Passes only when the spawn point itself lies inside a settlement structure's box.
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
                // Only cells within 2 chunks of the player are counted for paving.
                if (far > 2) continue;
                cells++;
                BlockState top = chunk.getBlockState(new BlockPos(x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z));
                if (!top.is(Blocks.GRASS_BLOCK) && !top.is(Blocks.DIRT)) paved++;
            }
        }
        // This needs more than 30 cells with at least 90% paved. For example, 40 cells need 36
        // paved.
        if (cells > 30 && paved * 10 >= cells * 9) seen.add("paved");
        // A 7 x 7 chunk square around the player's road chunk.
        for (int x = CX - 3; x <= CX + 3; x++) {
            for (int z = CZ - 3; z <= CZ + 3; z++) {
                LevelChunk chunk = world.getChunkSource().getChunk(x, z, false);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntitiesView()) {
                    if (be instanceof SignBlockEntity sign && sign.getText(true).getMessage(1, false).getString().startsWith("Route ")) {
                        seen.add("sign");
                    }
                    // The table's saved block data must include bread.
                    if (BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).toString().equals("cobblemon_picnic:basic_picnic_table")
                            && be.saveWithoutMetadata(world.registryAccess()).toString().contains("minecraft:bread")) {
                        seen.add("picnic");
                    }
                }
            }
        }
    }
}
