package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.config.WorldRulesData;
import com.callaria.route.RouteGenerator;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;
import dev.architectury.registry.registries.DeferredRegister;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Shared gen2 setup: the feature registry, spawn placement in a settlement,
 * and the server lifecycle hooks.
 */
public final class Gen2Common {

    /**
     * Arming switch. While this file exists in the game folder, gen2 is armed
     * regardless of the config or world rules. Delete it to go back.
     */
    public static final String FLAG_FILE = "routes_gen2.flag";

    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create("routes", Registries.FEATURE);

    static {
        FEATURES.register("gen2_road", () -> Gen2RoadFeature.INSTANCE);
    }

    // --- spawn in a settlement ---

    private static final int SPAWN_ENUM_RADIUS_CHUNKS = 96;   // 1536 blocks around spawn
    private static final int SPAWN_CONFIRM_TRIES = 6;         // give up confirms after this many misses
    // Probe budget, separate from the give-up count above: blacklist rejects
    // are not misses, so the number of probes needs its own cap.
    private static final int SPAWN_MAX_PROBES = 16;
    private static final int SPAWN_CONFIRM_SLACK = 2;         // slack passed to the in-world confirm

    // Dry check: the scanner reads the noise, which is happy to put a town
    // under the ocean. The surface estimator is sampled over the settlement.
    private static final int SPAWN_DRY_SAMPLE_SPAN = 24;

    // Widen only while too few dry candidates are in range.
    private static final int SPAWN_WIDEN_PASSES = 3;          // 96 -> 192 -> 384 chunks
    private static final int SPAWN_MIN_DRY = 4;               // candidates we want to pick between

    /**
     * Put world spawn inside a settlement instead of wherever vanilla guessed.
     *
     * @return a human-readable outcome (logged by the caller)
     */
    public static String placeSpawnInSettlement(ServerLevel world) {
        BlockPos from = world.getSharedSpawnPos();
        RandomState noise = world.getChunkSource().randomState();
        int enumRadius = SPAWN_ENUM_RADIUS_CHUNKS;
        List<SettlementScanner.Settlement> candidates = List.of();
        ArrayList<SettlementScanner.Settlement> dryCandidates = new ArrayList<>();
        int nearby = 0;
        // Each pass rescans from scratch at the current radius and refills the dry list, so after
        // the loop both lists and enumRadius describe the last pass only. With the defaults the
        // radius goes 96, 192, 384 chunks, and the loop stops at the third pass even if fewer than
        // SPAWN_MIN_DRY dry candidates were found.
        for (int pass = 1; ; pass++) {
            candidates = SettlementScanner.enumerate(
                    world, from.getX() >> 4, from.getZ() >> 4, enumRadius);
            nearby = candidates.size();
            dryCandidates.clear();
            for (SettlementScanner.Settlement c : candidates) {
                if (sitsOnDryLand(world, noise, c)) dryCandidates.add(c);
            }
            if (dryCandidates.size() >= SPAWN_MIN_DRY || pass >= SPAWN_WIDEN_PASSES) break;
            enumRadius *= 2; // too few dry candidates — widen the search
        }
        // Checked before the dry list is examined, so an area with no settlements at all gets its
        // own message instead of the "submerged" one.
        if (candidates.isEmpty()) {
            return "no settlement candidate within " + enumRadius + " chunks of "
                    + from.toShortString() + " — spawn unchanged";
        }
        if (dryCandidates.isEmpty()) {
            return "every settlement within " + enumRadius + " chunks reads as submerged ("
                    + candidates.size() + " candidate(s)) — spawn left where vanilla put it";
        }
        // Nearest first, then confirm in that order. Blacklisted sites are
        // remembered so the fallback below skips them.
        ArrayList<SettlementScanner.Settlement> ranked = new ArrayList<>(dryCandidates);
        // Squared distances are compared as longs, so the sort order matches the true distance
        // order and the products cannot overflow int at these radii.
        ranked.sort(java.util.Comparator.comparingLong(
                s -> s.distSqTo(from.getX(), from.getZ())));
        java.util.HashSet<SettlementScanner.Settlement> rejectedSites = new java.util.HashSet<>();
        SettlementScanner.Settlement chosen = null;
        boolean confirmed = false;
        int probed = 0, misses = 0, rejected = 0;
        String rejectedExample = null;
        for (SettlementScanner.Settlement c : ranked) {
            // Two separate caps apply. Misses stop the loop after SPAWN_CONFIRM_TRIES failed
            // confirms. Blacklist rejects do not count as misses, so probed caps the total number
            // of confirm calls, including rejects.
            if (probed >= SPAWN_MAX_PROBES || misses >= SPAWN_CONFIRM_TRIES) break;
            probed++;
            Holder<Structure> hit = SettlementScanner.confirmInWorld(
                    world, c, SPAWN_CONFIRM_SLACK);
            if (hit == null) {
                misses++;
                // A miss is not added to rejectedSites, so the fallback below can still pick this
                // candidate.
                continue; // not found in the world
            }
            if (blacklistedForSpawn(hit)) {
                rejected++; // structure is on the spawn blacklist
                rejectedSites.add(c);
                // Only the first rejected site is kept, as an example for the outcome message.
                if (rejectedExample == null) rejectedExample = String.format(
                        "%s at %d, %d", structureId(hit), c.blockX(), c.blockZ());
                continue;
            }
            chosen = c;
            confirmed = true;
            break;
        }
        // This fallback can pick a candidate that was never probed or that failed to confirm. The
        // outcome message reports that as UNCONFIRMED.
        if (chosen == null) {
            // Nothing confirmed: fall back to the nearest dry candidate that
            // was not blacklisted.
            for (SettlementScanner.Settlement c : ranked) {
                if (rejectedSites.contains(c)) continue;
                chosen = c;
                break;
            }
        }
        // This is reached only when every dry candidate was probed and rejected, because any
        // candidate that was not rejected would have been taken by the fallback.
        if (chosen == null) {
            return "every settlement within " + enumRadius + " chunks is on the "
                    + "spawn blacklist — spawn unchanged";
        }
        // Y is 0 here. safeSpawnNear gets only the settlement's column and is responsible for
        // finding the standing height.
        BlockPos town = new BlockPos(chosen.blockX(), 0, chosen.blockZ());
        BlockPos safe = RouteGenerator.safeSpawnNear(world, town);
        if (safe == null) {
            return "settlement at " + town.toShortString() + " has no dry landing — spawn unchanged";
        }
        // Any earlier return leaves spawn unchanged. The SERVER_STARTED hook depends on that to
        // decide whether to retry on the next start.
        world.setDefaultSpawnPos(safe, 0.0f);
        return String.format("spawn set to %s (%d dry of %d candidate(s) within %d chunks,"
                        + " %d probed, %s%s, %dm away)",
                safe.toShortString(), dryCandidates.size(), nearby, enumRadius, probed,
                confirmed ? "confirmed in world" : "UNCONFIRMED — nearest dry candidate used",
                rejected == 0 ? "" : String.format(", %d blacklisted (e.g. %s)",
                        rejected, rejectedExample),
                Math.round(Math.sqrt(safe.distSqr(from))));
    }

    /** Most of the sampled footprint reads at or about sea level, estimated from the noise. */
    private static boolean sitsOnDryLand(ServerLevel world, RandomState noise,
                                         SettlementScanner.Settlement c) {
        int seaLevel = world.getSeaLevel();
        int minY = world.getMinBuildHeight();
        int maxY = minY + world.dimensionType().logicalHeight();
        int dry = 0, total = 0;
        // This samples a 3x3 grid at offsets of -24, 0 and +24 blocks around the settlement
        // centre, so total always ends up as 9.
        for (int dz = -SPAWN_DRY_SAMPLE_SPAN; dz <= SPAWN_DRY_SAMPLE_SPAN; dz += SPAWN_DRY_SAMPLE_SPAN) {
            for (int dx = -SPAWN_DRY_SAMPLE_SPAN; dx <= SPAWN_DRY_SAMPLE_SPAN; dx += SPAWN_DRY_SAMPLE_SPAN) {
                total++;
                // -1: surface estimation is coarse — a reading a block below
                // sea level is not worth excluding a town.
                if (SurfaceEstimator.estimateY(world, noise,
                        c.blockX() + dx, c.blockZ() + dz, minY, maxY) >= seaLevel - 1) {
                    dry++;
                }
            }
        }
        // This requires a strict majority: with 9 samples at least 5 must read dry, because 4 * 2
        // = 8 is not greater than 9.
        return dry * 2 > total;
    }

    /** Does this hit's structure/tag sit on gen2_spawn_blacklist? Tolerant of junk. */
    private static boolean blacklistedForSpawn(Holder<Structure> entry) {
        List<String> entries = Routes.cfg().gen2_spawn_blacklist;
        if (entries == null || entries.isEmpty()) return false;
        // An id that cannot be read becomes "?", so a blacklist entry of exactly "?" would match
        // every such holder.
        String id = structureId(entry);
        for (String raw : entries) {
            String e = raw.trim();
            if (e.isEmpty()) continue;
            // A leading "#" marks a structure tag. If the text after it does not parse, tryParse
            // returns null and the entry is skipped instead of throwing.
            if (e.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.tryParse(e.substring(1));
                if (tag != null && entry.is(TagKey.create(Registries.STRUCTURE, tag))) return true;
            } else if (e.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static String structureId(Holder<Structure> entry) {
        return entry.unwrapKey().map(k -> k.location().toString()).orElse("?");
    }

    private Gen2Common() {}

    /** Shared registration body. */
    public static void register() {
        // The feature register has to be flushed here, before any of the hooks below can run.
        FEATURES.register();
        Gen2Map.register();
        Gen2NameLedger.register();
        Gen2Warmer.register();
        Gen2Waypoints.register();

        // Hand the overworld to the per-world readers, then place spawn in a
        // settlement once per world if enabled.
        LifecycleEvent.SERVER_STARTED.register(server -> {
            Gen2Waypoints.setOverworld(server.overworld());
            Gen2ManualGraph.prime(server.overworld());
            Gen2ZoneOverrides.prime(server.overworld());
            RouteKeepOut.prime(server.overworld());
            Gen2NameLedger.prime(server.overworld());
            Routes.LOGGER.info("[Routes gen2] spawn-in-city check: armed={}, spawn_in_city={}.",
                    Gen2Progress.gen2Armed(), Routes.cfg().spawn_in_city);
            // If the server is not armed or spawn_in_city is off, the check does nothing, and the
            // spawn-placed mark in the map state stays unset.
            if (!Gen2Progress.gen2Armed() || !Routes.cfg().spawn_in_city) return;
            ServerLevel world = server.overworld();
            Gen2MapState state = Gen2MapState.get(world);
            if (state.isSpawnPlaced()) return; // already placed on an earlier start
            BlockPos before = world.getSharedSpawnPos();
            String outcome = placeSpawnInSettlement(world);
            // Only mark spawn as placed if it actually moved; otherwise try
            // again on the next start.
            if (world.getSharedSpawnPos().equals(before)) {
                // Because the state is left unmarked, a world with no usable settlement repeats
                // this scan on every start.
                Routes.LOGGER.warn("[Routes gen2] spawn-in-city: {} — will look again next start.", outcome);
                return;
            }
            state.markSpawnPlaced();
            Routes.LOGGER.info("[Routes gen2] spawn-in-city: {}", outcome);
        });

        // Every server tick while armed, load and tick the overworld's waypoint signs.
        TickEvent.SERVER_POST.register(server -> {
            if (Gen2Progress.gen2Armed()) {
                // load runs before tick on every tick, so tick always sees the signs that load has
                // provided.
                Gen2Signs.load(server.overworld());
                Gen2Signs.tick(server.overworld());
            }
        });

        // A new server lifetime clears the stopping mark and starts the worker pool.
        LifecycleEvent.SERVER_STARTING.register(server -> {
            // This clears the stopping mark left by a previous server in the same JVM before any
            // workers start.
            Gen2Progress.clearStopping();
            RouteWorkers.onServerStarting();
        });

        // Mark stopping and let the worker pool wind down.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            Gen2Progress.markStopping();
            RouteWorkers.onServerStopping();
        });

        // Drop every per-world cache so the next server in this JVM starts clean.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            RoutePlanner.clearCache();
            RoadNetwork.clearCache();
            SettlementScanner.clearCache();
            Gen2LandmarkSites.clearCache();
            SurfaceEstimator.clearCache();
            Gen2ManualGraph.clearSnapshot();
            Gen2ZoneOverrides.clearSnapshot();
            ChunkHeightBaker.reset();
            Gen2Progress.reset();
            // Arming is decided again on each SERVER_STARTED, so a later world in the same JVM
            // does not inherit this server's state.
            Gen2Progress.setArmed(false); // disarm until the next server arms
            Gen2Progress.setShaping(false);
            Gen2Map.clear();              // the next world fetches its own map
            RouteKeepOut.clear();
            Gen2NameLedger.clear();
            Gen2Waypoints.clear();
            Gen2Signs.clear();
        });
    }

    /**
     * Arms gen2 at server start, from the world rules (or the config when the
     * world has none) or the flag file, then settles terrain shaping and the
     * network rules revision for this world.
     */
    public static void registerArming() {
        LifecycleEvent.SERVER_STARTED.register(server -> {
            WorldRulesData data = WorldRulesData.get(server);
            // When the world has its own rules, they take the place of the global config entirely,
            // whether they switch use_gen2 on or off.
            boolean byConfig = data.isWorldConfigured()
                    ? data.worldRules().bool("use_gen2")
                    : Routes.cfg().use_gen2;
            boolean byFlag = Files.exists(Platform.getGameFolder().resolve(FLAG_FILE));
            // Either source can arm the server. The flag file can force gen2 on, but it can never
            // force it off.
            Gen2Progress.setArmed(byConfig || byFlag);

            if (byConfig || byFlag) {
                Routes.LOGGER.info("[Routes gen2] ARMED ({}): native seed-pure roads generate in new chunks;"
                        + " the 1.x tick generator stands down this world.",
                        byFlag ? "flag file" : "config");
                // Terrain shaping is decided per world and recorded in its map state.
                boolean wanted = data.isWorldConfigured()
                        ? data.worldRules().bool("gen2_terrain_shaping")
                        : Routes.cfg().gen2_terrain_shaping;
                // The map state is given the wanted value and the game time, and it returns the
                // shaping mode recorded for this world. That returned value is what is applied,
                // not wanted.
                boolean shaping = Gen2MapState.get(server.overworld())
                        .terrainShaping(wanted, server.overworld().getGameTime());
                Gen2Progress.setShaping(shaping);
                Routes.LOGGER.info("[Routes gen2] terrain shaping {} for this world.",
                        shaping
                        ? "ON — roads are shaped into the noise, not cut out of it"
                        : "OFF — roads are cut and filled at the surface (pre-1.2.0 worlds keep this)");
                // A fresh world takes this build's rules revision; an existing
                // one keeps the revision it was made with.
                int revision = Gen2MapState.get(server.overworld())
                        .networkRevision(SettlementGraph.NETWORK_REVISION, server.overworld().getGameTime());
                Gen2Progress.setNetworkRevision(revision);
                Routes.LOGGER.info("[Routes gen2] network rules revision {} for this world{}.",
                        revision,
                        revision < SettlementGraph.NETWORK_REVISION
                                ? " (this build generates 3; a world keeps the rules it was made with)"
                                : "");
            } else {
                Routes.LOGGER.info("[Routes gen2] not armed (use_gen2=false) — classic 1.x generator.");
            }
        });
    }
}
