package com.callaria.gen2;

import com.callaria.Routes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * <strong>Route landmarks.</strong> Structures of the non-settlement structure sets whose role is
 * {@link SettlementScanner.StructureRole#LANDMARK}, found near a {@link SettlementGraph} edge.
 *
 * <p>Each landmark set is scanned tile by tile: every candidate chunk of its random-spread placement is
 * checked, and the structure start is generated to get its bounding box. Tile hits are cached, as is the
 * landmark chosen for each edge. Off-thread only ({@link ScanEnv}).</p>
 */
public final class Gen2LandmarkSites {

    private Gen2LandmarkSites() {}

    /** A concrete structure-start bounding box of a landmark structure in the world. */
    public record Landmark(ResourceLocation structureId, int minX, int minZ, int maxX, int maxZ) {
        /**
         * Arithmetic shift floors, so for odd spans the center leans toward minX; for minX -5 and
         * maxX 0 it gives -3.
         */
        public int centerX() { return (minX + maxX) >> 1; }
        public int centerZ() { return (minZ + maxZ) >> 1; }

        /** Squared planar distance from a world point to this box (0 if the point is inside it). */
        public long distSqTo(final int x, final int z) {
            // Only one of the two differences can be positive, so the outer max with 0 makes a
            // point inside the box on this axis contribute nothing.
            final long dx = Math.max(0, Math.max(this.minX - x, x - this.maxX));
            final long dz = Math.max(0, Math.max(this.minZ - z, z - this.maxZ));
            // Computed in long so a gap of tens of thousands of blocks squared cannot overflow
            // int.
            return dx * dx + dz * dz;
        }
    }

    /** One cached tile of landmark hits, keyed by {@code (landmark-set, tileX, tileZ)}. */
    private static final ConcurrentHashMap<Long, List<Landmark>> TILES = new ConcurrentHashMap<>();

    /**
     * Memoised {@link #chosenFor} result per edge. Optional so that {@code null} ("no landmark on this
     * leg") is itself cacheable. One landmark per edge (the closest).
     */
    private static final ConcurrentHashMap<Long, Optional<Landmark>> CHOSEN = new ConcurrentHashMap<>();

    /** True once the network revision is at least 3. */
    public static boolean active() {
        return Gen2Progress.networkRevision() >= 3;
    }

    public static void clearCache() { TILES.clear(); CHOSEN.clear(); }

    /** Cached form of {@link #choose}. */
    public static Landmark chosenFor(final ScanEnv env, final SettlementGraph.Edge edge) {
        // A cached empty Optional means "no landmark here"; only a plain null means the edge was
        // never computed.
        final Optional<Landmark> known = CHOSEN.get(edge.key());
        if (known != null) return known.orElse(null);
        final Landmark chosen = choose(env, edge);
        // putIfAbsent keeps the first stored result when two threads compute the same edge; both
        // compute the same value from the same inputs, so the one returned is consistent.
        CHOSEN.putIfAbsent(edge.key(), Optional.ofNullable(chosen));
        return chosen;
    }

    /**
     * The single landmark a graph leg passes "by": the landmark nearest to the leg's segment within
     * {@code route_landmark_reach}, rejecting any landmark that sits at an endpoint. Ties go to the smaller
     * center x, then the smaller center z.
     */
    private static Landmark choose(final ScanEnv env, final SettlementGraph.Edge edge) {
        // A zero or negative configured reach is clamped to 1 so a distance of exactly 0 still
        // qualifies.
        final int reach = Math.max(1, Routes.cfg().route_landmark_reach);
        final int ax = edge.a().x(), az = edge.a().z(), bx = edge.b().x(), bz = edge.b().z();
        // Half the longer axis span plus reach bounds the search square; for endpoints 200 blocks
        // apart with reach 48 this is 148 blocks, or 10 chunks after the shift and +1.
        final int maxRange = (Math.max(Math.abs(bx - ax), Math.abs(bz - az)) / 2) + reach;
        int midX = (ax + bx) / 2, midZ = (az + bz) / 2;

        Landmark best = null;
        double bestDist = Double.MAX_VALUE;
        // The +1 chunk pads for the block-to-chunk truncation, so landmarks right at the edge of
        // the square are not missed.
        for (final Landmark lm : near(env, midX >> 4, midZ >> 4, (maxRange >> 4) + 1)) {
            // Endpoint landmarks are skipped before distance is measured, so a structure inside a
            // settlement never wins the leg.
            if (atEndOf(lm, edge)) continue;
            final double d = distToSegment(lm.centerX(), lm.centerZ(), ax, az, bx, bz);
            if (d > reach) continue;
            // The tie-break makes the pick independent of set and tile iteration order, so the
            // same edge chooses the same landmark on every run.
            if (best == null || d < bestDist
                    || (d == bestDist && (lm.centerX() < best.centerX()
                    || (lm.centerX() == best.centerX() && lm.centerZ() < best.centerZ())))) {
                best = lm;
                bestDist = d;
            }
        }
        return best;
    }

    /** Shortest distance from point {@code (px,pz)} to the segment {@code (ax,az)-(bx,bz)}. */
    private static double distToSegment(final int px, final int pz, final int ax, final int az,
                                        final int bx, final int bz) {
        final double dx = bx - ax, dz = bz - az;
        final double len2 = dx * dx + dz * dz;
        // A zero-length edge projects every point onto endpoint a instead of dividing by zero.
        double t = len2 == 0 ? 0 : ((px - ax) * dx + (pz - az) * dz) / len2;
        // Clamping t to [0,1] measures to the nearest endpoint when the projection falls outside
        // the segment.
        t = Math.max(0, Math.min(1, t));
        final double qx = ax + t * dx - px, qz = az + t * dz - pz;
        return Math.sqrt(qx * qx + qz * qz);
    }

    /**
     * Every landmark whose center chunk lies within {@code radiusChunks} of the center (Chebyshev). Tiles not
     * yet cached are scanned and stored.
     */
    public static List<Landmark> near(final ScanEnv env, final int centerChunkX, final int centerChunkZ,
                                      final int radiusChunks) {
        final ChunkGeneratorStructureState calc = env.calculator();
        final List<Landmark> out = new ArrayList<>();

        for (final Holder<StructureSet> set : calc.possibleStructureSets()) {
            // Only random-spread placements have the region grid this scan walks; other placements
            // are skipped.
            if (!(set.value().placement() instanceof RandomSpreadStructurePlacement spread)) continue;
            if (SettlementScanner.isSettlementSet(set)) continue;   // only the non-settlement landmark sets
            if (!holdsLandmark(set)) continue;

            // A set without a registry key passes null to setOrdinal.
            final ResourceLocation setId = set.unwrapKey().map(ResourceKey::location).orElse(null);
            final int setIndex = SettlementScanner.setOrdinal(setId);
            final int spacing = spread.spacing(), tr = SettlementScanner.tileRegions(spacing);

            // floorDiv keeps negative chunk coordinates in the correct region; plain division
            // would round -1 / 32 toward zero into region 0.
            final int minRegionX = Math.floorDiv(centerChunkX - radiusChunks, spacing);
            final int maxRegionX = Math.floorDiv(centerChunkX + radiusChunks, spacing);
            final int minRegionZ = Math.floorDiv(centerChunkZ - radiusChunks, spacing);
            final int maxRegionZ = Math.floorDiv(centerChunkZ + radiusChunks, spacing);

            // Tiles cover tr × tr regions each, so the loops visit every tile overlapping the
            // region range once.
            for (int tz = Math.floorDiv(minRegionZ, tr); tz <= Math.floorDiv(maxRegionZ, tr); tz++) {
                for (int tx = Math.floorDiv(minRegionX, tr); tx <= Math.floorDiv(maxRegionX, tr); tx++) {
                    final long key = SettlementScanner.tileKey(setIndex, tx, tz);
                    List<Landmark> tile = TILES.get(key);
                    if (tile == null) {
                        tile = scanTile(env, calc, set, spread, tx, tz);
                        // If another thread stored this tile first, its list is used so every
                        // caller sees one shared list per key.
                        final List<Landmark> raced = TILES.putIfAbsent(key, tile);
                        if (raced != null) tile = raced;
                    }
                    for (final Landmark lm : tile) {
                        final int cx = lm.centerX() >> 4, cz = lm.centerZ() >> 4;
                        // Tiles hold landmarks beyond the requested square, so each hit is
                        // filtered again by Chebyshev chunk distance.
                        if (Math.max(Math.abs(cx - centerChunkX), Math.abs(cz - centerChunkZ)) <= radiusChunks) {
                            out.add(lm);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** True if {@code lm} is within the cluster radius of either endpoint of {@code edge}. */
    public static boolean atEndOf(final Landmark lm, final SettlementGraph.Edge edge) {
        // A landmark counts as at an endpoint when any part of its box, not its center, is within
        // the cluster radius.
        final long r = SettlementGraph.clusterRadius();
        final long r2 = r * r;
        return lm.distSqTo(edge.a().x(), edge.a().z()) <= r2
                || lm.distSqTo(edge.b().x(), edge.b().z()) <= r2;
    }

    private static boolean holdsLandmark(final Holder<StructureSet> set) {
        for (final StructureSet.StructureSelectionEntry e : set.value().structures()) {
            if (SettlementScanner.roleOf(e.structure()) == SettlementScanner.StructureRole.LANDMARK) return true;
        }
        return false;
    }

    /**
     * Scan one spread-tile of a landmark set for landmark hits. Each distinct candidate chunk that passes the
     * placement and biome checks builds its structure-start bounding box via {@code Structure#generate}.
     */
    private static List<Landmark> scanTile(final ScanEnv env, final ChunkGeneratorStructureState calc,
                                           final Holder<StructureSet> set,
                                           final RandomSpreadStructurePlacement spread,
                                           final int tileX, final int tileZ) {
        final int spacing = spread.spacing(), tr = SettlementScanner.tileRegions(spacing);
        final List<Landmark> hits = new ArrayList<>();
        final Set<Long> seen = new HashSet<>();

        // Regions tileX*tr up to, but not including, (tileX+1)*tr belong to this tile; tiles never
        // overlap.
        for (int rz = tileZ * tr; rz < (tileZ + 1) * tr; rz++) {
            for (int rx = tileX * tr; rx < (tileX + 1) * tr; rx++) {
                final ChunkPos candidate = spread.getPotentialStructureChunk(calc.getLevelSeed(), rx * spacing, rz * spacing);
                // The same candidate chunk can come from more than one region, and seen keeps it
                // from being generated twice.
                if (!seen.add(candidate.toLong())) continue;
                if (!spread.isStructureChunk(calc, candidate.x, candidate.z)) continue;
                if (!SettlementScanner.biomeAllows(env, env.noise(), set, candidate)) continue;

                // Timing covers only the costly structure generation, recorded under the LANDMARK
                // stage.
                final long t0 = Gen2Bench.start();
                final Landmark lm = build(env, set, candidate);
                Gen2Bench.stop(Gen2Bench.Stage.LANDMARK, t0);
                if (lm != null) hits.add(lm);
            }
        }
        return hits;
    }

    private static Landmark build(final ScanEnv env, final Holder<StructureSet> set, final ChunkPos origin) {
        // The entries are tried in set order and the first valid start wins, even when it belongs
        // to a non-landmark structure, in which case the result is null.
        for (final StructureSet.StructureSelectionEntry e : set.value().structures()) {
            final Holder<Structure> holder = e.structure();
            try {
                final StructureStart start = holder.value().generate(
                        env.registries(), env.generator(), env.biomes(), env.noise(),
                        env.templates(), env.seed(), origin, 0, env.heightLimit(),
                        b -> holder.value().biomes().contains(b));
                if (start == null || !start.isValid()) continue;
                if (SettlementScanner.roleOf(holder) != SettlementScanner.StructureRole.LANDMARK) return null;
                final BoundingBox box = start.getBoundingBox();
                final ResourceLocation id = holder.unwrapKey().map(ResourceKey::location).orElse(null);
                return new Landmark(id, box.minX(), box.minZ(), box.maxX(), box.maxZ());
            } catch (final Exception ignored) {
                return null;
            }
        }
        return null;
    }
}
