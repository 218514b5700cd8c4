package com.callaria.route;

import com.callaria.config.WorldRules;
import com.callaria.config.WorldRulesData;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** A world folder's files as the tests arrange and read them: its rules and its road ledger. */
final class WorldFiles {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WorldFiles() {}

    /** Rules of a classic world (gen-2 off, no spawn pregeneration), with the given changes. */
    static void classicRules(Path game, WorldRules rules) throws Exception {
        WorldRulesData data = WorldRulesData.type().constructor().get();
        // Set after the caller's changes, so they override the same keys the caller passed.
        data.configureWorld(rules.with("use_gen2", false).with("spawn_pregen_chunks", 0));
        data.save(game.resolve("world/data/" + WorldRulesData.KEY + ".dat"), null);
    }

    static void saveRoutes(Path game, RouteData data) throws Exception {
        // Written under the data name the game loads at startup.
        data.save(game.resolve("world/data/" + RouteData.KEY + ".dat"), null);
    }

    static RouteData loadRoutes(Path game) throws Exception {
        Path file = game.resolve("world/data/" + RouteData.KEY + ".dat");
        // The saved file wraps the ledger in a "data" tag, and fromNbt reads what is inside it.
        return RouteData.fromNbt(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), null);
    }

    /** A city as a test arranges it: named for real and already seeded. */
    static void city(RouteData data, BlockPos at, String name) {
        data.addCity(at, name);
        // Marking the name real and the city seeded keeps the world from re-seeding or renaming
        // arranged towns.
        data.markRealName(at);
        data.markSeeded(at);
    }
}
