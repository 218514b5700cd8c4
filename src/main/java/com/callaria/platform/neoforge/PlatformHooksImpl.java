/*
 * Registers each handler passed in as a listener on the NeoForge event bus and converts the event
 * into the two arguments the handler expects. Every call adds another listener and nothing here
 * removes one, so calling a method twice makes the handler run twice per event.
 */
package com.callaria.platform.neoforge;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * NeoForge implementation of {@link com.callaria.platform.PlatformHooks}. Subscribes to NeoForge's
 * event bus.
 */
public final class PlatformHooksImpl {

    private PlatformHooksImpl() {}

    public static void onServerChunkLoad(
            BiConsumer<ServerLevel, ChunkAccess> handler) {
        // The lambda's declared parameter type tells addListener which event class to subscribe
        // to.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            // The event exposes its level only as a LevelAccessor; the pattern match passes on
            // only ServerLevel instances and skips all others.
            if (event.getLevel() instanceof ServerLevel world) {
                handler.accept(world, event.getChunk());
            }
        });
    }

    public static void onStartSleeping(
            BiConsumer<LivingEntity, BlockPos> handler) {
        // The position passed is the player's own block position when the check fires, not a bed
        // position taken from the event.
        NeoForge.EVENT_BUS.addListener((CanPlayerSleepEvent event) ->
                handler.accept(event.getEntity(), event.getEntity().blockPosition()));
    }

    public static void onStopSleeping(
            BiConsumer<LivingEntity, BlockPos> handler) {
        // As with the start hook, the position is the player's current block position at wake-up.
        NeoForge.EVENT_BUS.addListener((PlayerWakeUpEvent event) ->
                handler.accept(event.getEntity(), event.getEntity().blockPosition()));
    }
}
