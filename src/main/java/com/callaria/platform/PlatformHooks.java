package com.callaria.platform;

import com.callaria.platform.neoforge.PlatformHooksImpl;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Loader-agnostic entry points for a few server events. Each loader supplies the real
 * subscription in its own {@code PlatformHooksImpl}, wired in through {@link ExpectPlatform}.
 */
public final class PlatformHooks {

    private PlatformHooks() {}

    /** Fired once per chunk as it loads on the server. */
    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static void onServerChunkLoad(BiConsumer<ServerLevel, ChunkAccess> handler) {
        // The body runs only until the platform transform replaces it; it delegates to the
        // NeoForge implementation, so the call behaves the same whichever runs.
        PlatformHooksImpl.onServerChunkLoad(handler);
    }

    /** Fired when a player tries to start sleeping. */
    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static void onStartSleeping(BiConsumer<LivingEntity, BlockPos> handler) {
        // Same delegation as chunk load; the handler receives the sleeping entity and its own
        // block position, not the bed position.
        PlatformHooksImpl.onStartSleeping(handler);
    }

    /** Fired when a player wakes up. */
    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static void onStopSleeping(BiConsumer<LivingEntity, BlockPos> handler) {
        // Same delegation; each call registers another listener, so calling twice fires the
        // handler twice.
        PlatformHooksImpl.onStopSleeping(handler);
    }
}
