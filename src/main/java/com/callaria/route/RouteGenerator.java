package com.callaria.route;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The classic (1.x) route generator: cities found from structure starts, roads traced between
 * them tick by tick, named, completed and painted on the client's map.
 */
public final class RouteGenerator {
    private RouteGenerator() {}

    /** Registers the {@code /routes} command tree. */
    public static void register() {
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> RouteCommand.register(dispatcher));
    }

    public static BlockPos safeSpawnNear(ServerLevel world, BlockPos column) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static String dumpStructures(ServerLevel world) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static int discoveredCount(ServerLevel world) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static int queuedCount() {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static int[] scanAround(ServerLevel world, BlockPos at, int radiusChunks) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static String connectNearest(ServerLevel world, BlockPos at) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static String addCity(ServerLevel world, BlockPos at, String name) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static int repaintAll() {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static int weave(ServerLevel world, int budget) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static int resetRoads(ServerLevel world) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static String predictedCityName(BlockPos pos) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }

    public static void registerWaystoneCity(ServerLevel world, BlockPos pos, String name) {
        throw new UnsupportedOperationException("classic route generator: not written yet");
    }
}
