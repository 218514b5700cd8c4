package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * Enumerates settlement structures across whole region-tiles at once and caches the result,
 * so every consumer that asks about an area is answered the same way and the scan cost is paid
 * once per tile.
 *
 * For every settlement structure SET we walk its placement grid
 * ({@link RandomSpreadStructurePlacement#getPotentialStructureChunk}) and keep the chunks where
 * the set places a structure ({@link RandomSpreadStructurePlacement#isStructureChunk}), then
 * filter them by a biome check at the estimated surface and, when enabled, by assembling the start.
 */
public final class SettlementScanner {
    private SettlementScanner(){}

    /** One settlement, located and named. */
    public record Settlement(int blockX, int blockZ, ResourceLocation setId, int size) {
        /** Settlement with size 0. */
        public Settlement(int blockX, int blockZ, ResourceLocation setId) {
            this(blockX, blockZ, setId, 0);
        }
        public long distSqTo(int x, int z) {
            long dx = blockX - x, dz = blockZ - z; return dx*dx + dz*dz;
        }
    }

    // ── Region-tile cache ─────────────────────────────────────────────────────────────
    /**
     * Scanned tiles, grouped per structure set. Keys pack into a long: bits 52..63 = set ordinal,
     * 26..51 = tileX, 0..25 = tileZ. Only emptied by {@link #clearCache()}.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Long, List<Settlement>> TILES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int TILE_CHUNKS = 128; // tile width in chunks

    /** Tile width in spacing-grid regions for a set with this region spacing, so a tile spans
        about TILE_CHUNKS chunks whatever the spacing (at least one region). */
    static int tileRegions(int spacing) { return Math.max(1, TILE_CHUNKS / Math.max(1, spacing)); }
    private static final java.util.concurrent.ConcurrentHashMap<ResourceLocation, Integer> SET_ORDINALS = new java.util.concurrent.ConcurrentHashMap<>();
    static synchronized int setOrdinal(ResourceLocation setId) {
        if (setId == null) return 0;
        // Ordinals start at 1, and 0 is kept for a set with no key. Numbering follows the order of
        // first request, so a key is only meaningful until clearCache() resets both maps together.
        // Synchronized, so two sets met at once read different sizes.
        return SET_ORDINALS.computeIfAbsent(setId, k -> SET_ORDINALS.size() + 1);
    }
    static long tileKey(int setIndex, int tileX, int tileZ) {
        // Each field is masked to its width, so a negative tileX or tileZ is stored as its low 26
        // bits in two's complement and cannot spill into the neighbouring field. Ordinals above
        // 4095 wrap and would share keys.
        return ((long) (setIndex & 0xFFF) << 52) | (((long) tileX & 0x3FFFFFF) << 26) | ((long) tileZ & 0x3FFFFFF);
    }

    /** Drop the region-tile cache and the set ordinals so the next read rescans. */
    public static void clearCache() { TILES.clear(); SET_ORDINALS.clear(); }

    /**
     * All settlements whose chunk lies within radiusChunks of the center chunk on both axes,
     * minus suppressed spots, plus the manually added settlements near it.
     */
    public static List<Settlement> enumerate(ServerLevel world, int centerChunkX, int centerChunkZ, int radiusChunks) {
        return enumerate(ScanEnv.of(world), centerChunkX, centerChunkZ, radiusChunks);
    }
    /** Same as above, against a {@link ScanEnv}, sharing the same tile cache. */
    public static List<Settlement> enumerate(ScanEnv env, int centerChunkX, int centerChunkZ, int radiusChunks) {
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState calc = env.calculator();
        net.minecraft.world.level.levelgen.RandomState noise = env.noise();
        List<Settlement> out = new ArrayList<>();
        for (net.minecraft.core.Holder<StructureSet> setEntry : calc.possibleStructureSets()) {
            if (!isSettlementSet(setEntry)) continue;
            if (!(setEntry.value().placement() instanceof RandomSpreadStructurePlacement spread)) continue;
            ResourceLocation setId =
                    setEntry.unwrapKey().map(net.minecraft.resources.ResourceKey::location).orElse(null);
            int setIndex = setOrdinal(setId);
            int spacing = spread.spacing();
            // floorDiv rounds toward negative infinity, so negative chunk coordinates fall into
            // the correct region. For example, chunk -1 with spacing 32 lands in region -1 and not
            // region 0.
            int loRx = Math.floorDiv(centerChunkX - radiusChunks, spacing), hiRx = Math.floorDiv(centerChunkX + radiusChunks, spacing);
            int loRz = Math.floorDiv(centerChunkZ - radiusChunks, spacing), hiRz = Math.floorDiv(centerChunkZ + radiusChunks, spacing);
            int tReg = tileRegions(spacing);
            // Whole tiles are scanned even when only a corner of one falls inside the radius. The
            // exact radius test below trims the surplus, which is why cached tiles stay valid for
            // any later query.
            for (int tz = Math.floorDiv(loRz, tReg); tz <= Math.floorDiv(hiRz, tReg); tz++)
                for (int tx = Math.floorDiv(loRx, tReg); tx <= Math.floorDiv(hiRx, tReg); tx++) {
                    long key = tileKey(setIndex, tx, tz);
                    List<Settlement> hits = TILES.get(key);
                    if (hits == null) {
                        hits = scanTile(env, calc, noise, setEntry, spread, setId, tx, tz);
                        // Two threads can scan the same tile at the same time. putIfAbsent keeps
                        // the first stored list, so every caller ends up reading one shared list
                        // and the losing thread's scan is thrown away.
                        List<Settlement> raced = TILES.putIfAbsent(key, hits);
                        if (raced != null) hits = raced;
                    }
                    // Filter to the requested radius and drop suppressed spots; the cached
                    // tile itself stays unfiltered.
                    for (Settlement s : hits) {
                        // This is a square (Chebyshev) distance in chunks, matching the per-axis
                        // radius, not a circle. The >> 4 shift floors negative block coordinates
                        // correctly.
                        if (Math.max(Math.abs((s.blockX() >> 4) - centerChunkX), Math.abs((s.blockZ() >> 4) - centerChunkZ)) <= radiusChunks
                                && !Gen2ManualGraph.isSuppressed(s.blockX(), s.blockZ()))
                            out.add(s);
                    }
                }
        }
        // Manually added settlements.
        out.addAll(Gen2ManualGraph.near(centerChunkX, centerChunkZ, radiusChunks));
        return out;
    }

    private static List<Settlement> scanTile(ScanEnv env, net.minecraft.world.level.chunk.ChunkGeneratorStructureState calc,
            net.minecraft.world.level.levelgen.RandomState noise, net.minecraft.core.Holder<StructureSet> setEntry,
            RandomSpreadStructurePlacement spread, ResourceLocation setId, int tileX, int tileZ) {
        int spacing = spread.spacing();
        List<Settlement> hits = new ArrayList<>();
        java.util.Set<Long> seen = new java.util.HashSet<>();
        int tReg = tileRegions(spacing);
        for (int rz = tileZ * tReg; rz < (tileZ + 1) * tReg; rz++)
            for (int rx = tileX * tReg; rx < (tileX + 1) * tReg; rx++) {
                // Each region corner is passed as a chunk position. The placement returns that
                // region's single candidate chunk.
                ChunkPos p = spread.getPotentialStructureChunk(calc.getLevelSeed(), rx * spacing, rz * spacing);
                // Several region corners can map to the same chunk. The seen set makes sure each
                // chunk is tested and added only once per tile.
                if (!seen.add(p.toLong())) continue;
                // A candidate chunk can still be declined by the set's own placement rules, for
                // example its frequency roll or exclusion zones. Only chunks that pass are checked
                // further.
                if (spread.isStructureChunk(calc, p.x, p.z)) {
                    // Cheap column-noise sanity check: reject candidates no biome allows HERE.
                    int size = 0;
                    long t = Gen2Bench.start();
                    if (biomeAllows(env, noise, setEntry, p)) {
                        // 0 means the start was not assembled, either because confirmation is off
                        // or generation threw. Such a spot is still kept, just without a known
                        // size.
                        size = assembledSize(env, noise, setEntry, p);
                    } else size = -1;
                    Gen2Bench.stop(Gen2Bench.Stage.CANDIDATE, t);
                    if (size >= 0) // -1 = rejected by biome or no valid start assembled here
                        hits.add(new Settlement(p.getMiddleBlockX(), p.getMiddleBlockZ(), setId, size));
                }
            }
        return hits;
    }

    // ── Targeting ─────────────────────────────────────────────────────────────────────

    /** Nearest enumerated spot to a point, searching ±96 chunks. */
    public static Settlement nearest(ServerLevel world, int blockX, int blockZ) {
        Settlement best = null; long bestSq = Long.MAX_VALUE;
        // The search radius is 96 chunks, measured per axis from the point's chunk. Nothing
        // farther away is ever returned, and the result is null when nothing is found.
        for (Settlement s : enumerate(world, blockX >> 4, blockZ >> 4, 96)) {
            long sq = s.distSqTo(blockX, blockZ);
            // The strict less-than means that on equal distance the earliest entry in enumeration
            // order wins.
            if (sq < bestSq) { bestSq = sq; best = s; }
        }
        return best;
    }

    /**
     * Reality check: asks the in-game structure locator for the nearest structure of any
     * settlement set near this spot. Returns that structure if it lies within slackChunks of
     * the candidate on both axes, or null.
     */
    public static net.minecraft.core.Holder<Structure> confirmInWorld(ServerLevel world, Settlement candidate, int slackChunks) {
        List<net.minecraft.core.Holder<Structure>> members = new ArrayList<>();
        for (net.minecraft.core.Holder<StructureSet> setEntry : world.getChunkSource().getGeneratorState().possibleStructureSets()) {
            if (!isSettlementSet(setEntry)) continue;
            for (StructureSet.StructureSelectionEntry e : setEntry.value().structures())
                members.add(e.structure());
        }
        if (members.isEmpty()) return null;
        try {
            com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<Structure>> hit =
                    world.getChunkSource().getGenerator().findNearestMapStructure(world,
                            net.minecraft.core.HolderSet.direct(members),
                            new net.minecraft.core.BlockPos(candidate.blockX(), 0, candidate.blockZ()), 1, false);
            // Accept if the hit lands within slack of the candidate's chunk.
            if (hit == null) return null;
            // Per-axis chunk distance, matching the square radius used elsewhere. A hit that lies
            // farther out on either axis is treated as a different structure.
            if (Math.abs((hit.getFirst().getX() >> 4) - (candidate.blockX() >> 4)) > slackChunks) return null;
            if (Math.abs((hit.getFirst().getZ() >> 4) - (candidate.blockZ() >> 4)) > slackChunks) return null;
            return hit.getSecond();
        } catch (Exception e) { return null; }
    }

    // ── The predicate ─────────────────────────────────────────────────────────────────

    public static final net.minecraft.tags.TagKey<Structure> VILLAGE_TAG =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "village"));

    /** Is this structure a "settlement" for routing purposes? A non-empty
        gen2_settlement_allowlist decides alone by exact id; with connect_all_structures every
        structure except underground-named ones counts; otherwise '-' entries in
        route_city_structure_tags exclude, then the minecraft:village tag, listed ids/tags, and
        finally name heuristics (village/town, or city that isn't a named landmark). */
    public static boolean isSettlementEntry(net.minecraft.core.Holder<Structure> entry) {
        RoutesConfig cfg = Routes.cfg();
        // Explicit allow-list always wins: exact structure ids only.
        List<String> allow = cfg.gen2_settlement_allowlist;
        if (allow != null && !allow.isEmpty()) {
            // Missing keys become "", which matches an allowlist entry only if the list contains
            // the empty string.
            String id = entry.unwrapKey().map(k -> k.location().toString()).orElse("");
            return allow.contains(id);
        }
        // Names suggesting underground structures.
        String path = entry.unwrapKey().map(k -> k.location().getPath()).orElse("");
        // These are plain substring tests, so any path containing "ruin" anywhere, such as
        // "ruins", is marked underground here.
        boolean underground = path.contains("ancient") || path.contains("mineshaft") || path.contains("ruin");
        // connect_all: every structure except the underground-named ones.
        if (cfg.connect_all_structures) return !underground;
        String id = entry.unwrapKey().map(k -> k.location().toString()).orElse("");
        // Explicit EXCLUDE rule: '-' entries override everything below.
        if (excluded(cfg.route_city_structure_tags, entry, id)) return false;
        // The village tag is checked after the exclusions, so a '-' entry can still remove a
        // tagged village.
        if (entry.is(VILLAGE_TAG)) return true;
        // Explicit include rule: a plain structure id or a structure tag. Precedes the
        // underground filter so listing a structure always includes it.
        if (included(cfg.route_city_structure_tags, entry, id)) return true;
        // The underground filter comes only after the include list, so an explicitly listed id
        // overrides it. The name heuristics below never see underground paths.
        if (underground) return false;
        // Name heuristics: villages, towns, and cities that aren't named landmarks.
        return path.contains("village") || path.contains("town")
                || ((path.contains("city") || path.contains("cities")) && !isNamedLandmark(path));
    }


    /** Structure names that mark a landmark rather than a settlement, even when they contain
        "city". */
    private static boolean isNamedLandmark(String path) {
        return path.contains("end_city") || path.contains("fortress") || path.contains("bastion")
                || path.contains("stronghold") || path.contains("monument") || path.contains("mansion")
                || path.contains("outpost") || path.contains("temple") || path.contains("pyramid")
                || path.contains("igloo") || path.contains("hut") || path.contains("shipwreck")
                || path.contains("portal");
    }

    /** Does the entry match any '-id' / '-#tag' entry in the list? (id: exact structure id;
        tag: structure in that tag) */
    private static boolean excluded(List<String> list, net.minecraft.core.Holder<Structure> entry, String id) {
        if (list == null) return false;
        for (String e : list) {
            if (e == null) continue;
            e = e.trim();
            if (!e.startsWith("-")) continue;
            e = e.substring(1).trim();
            // After stripping '-' and an optional '#', the same string is tried both as an exact
            // id and as a tag. So "-x" and "-#x" both exclude by id and by tag.
            if (e.startsWith("#")) e = e.substring(1);
            if (e.equals(id)) return true;
            // tryParse returns null for malformed text. That entry is then skipped instead of
            // throwing.
            ResourceLocation tid = ResourceLocation.tryParse(e);
            if (tid != null && entry.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.STRUCTURE, tid))) return true;
        }
        return false;
    }

    /** Does the entry match a plain structure id / '#tag' entry ('-' entries are skipped here and
        handled by {@link #excluded})? Used for route_city_structure_tags and {@link #roleOf}'s
        landmark list. */
    private static boolean included(List<String> list, net.minecraft.core.Holder<Structure> entry, String id) {
        if (list == null) return false;
        for (String e : list) {
            if (e == null || e.isBlank() || e.trim().startsWith("-")) continue;
            e = e.trim();
            boolean tagEntry = e.startsWith("#");
            String v = tagEntry ? e.substring(1) : e;
            // A '#' entry is matched only as a tag. A plain entry is tried as an exact id first
            // and then as a tag name as well.
            if (!tagEntry && v.equals(id)) return true;
            ResourceLocation tid = ResourceLocation.tryParse(v);
            if (tid != null && entry.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.STRUCTURE, tid))) return true;
        }
        return false;
    }


    /** Role of a structure: SETTLEMENT, LANDMARK, or NONE (ignored). */
    public enum StructureRole { SETTLEMENT, LANDMARK, NONE }

    public static StructureRole roleOf(net.minecraft.core.Holder<Structure> entry) {
        // Settlement status takes priority, so landmark '-' rules cannot demote a settlement.
        if (isSettlementEntry(entry)) return StructureRole.SETTLEMENT;
        List<String> landmarks = Routes.cfg().route_landmark_structure_tags;
        String id = entry.unwrapKey().map(k -> k.location().toString()).orElse("");
        // '-' entries inside route_landmark_structure_tags are rejections: they make the
        // structure NONE.
        if (excluded(landmarks, entry, id)) return StructureRole.NONE;
        if (included(landmarks, entry, id)) return StructureRole.LANDMARK;
        return landmarkByNature(entry) ? StructureRole.LANDMARK : StructureRole.NONE;
    }

    // ── Builtin classification ────────────────────────────────────────────────────────
    // Judged by a structure's possible biomes and the words in its path.

    /** Words that REJECT: buried/underground things. Exact path tokens, not substrings. */
    private static final java.util.Set<String> UNDERGROUND_WORDS =
            java.util.Set.of("mineshaft", "stronghold", "buried", "underground", "dungeon", "sunken");
    private static final List<String> UNDERGROUND_PHRASES =
            List.of("ancient_city", "trial_chambers");

    /** Landmark test: the entry has at least one possible biome, at least one of them is
        overworld, not all of them are ocean, and its path holds no underground word or phrase. */
    public static boolean landmarkByNature(net.minecraft.core.Holder<Structure> entry) {
        try {
            boolean any = false, ow = false, allOcean = true;
            for (net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> b : entry.value().biomes()) {
                any = true;
                ow |= b.is(net.minecraft.tags.BiomeTags.IS_OVERWORLD);
                // With no biomes, allOcean stays true. That case is caught by !any anyway.
                allOcean &= b.is(net.minecraft.tags.BiomeTags.IS_OCEAN);
            }
            if (!any || !ow || allOcean) return false;
        } catch (RuntimeException unregistered) { /* no usable biome list: fall through to the
            name check */ }
        String path = entry.unwrapKey().map(k -> k.location().getPath()).orElse("");
        // The path is split on '/' and '_', so whole tokens match. "sunken_ship" is rejected, but
        // "sunkenship" is not.
        for (String t : path.split("[/_]"))
            if (UNDERGROUND_WORDS.contains(t)) return false;
        for (String s : UNDERGROUND_PHRASES)
            if (path.contains(s)) return false;
        return true;
    }

    /** Settlement check for a bare structure, via its registry holder. */
    public static boolean isSettlementStructure(ServerLevel world, Structure structure) {
        // registryOrThrow throws if the structure registry is missing. wrapAsHolder turns the bare
        // structure into a holder so the tag and id checks can run on it.
        return isSettlementEntry(world.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).wrapAsHolder(structure));
    }

    // ── Grid geometry ─────────────────────────────────────────────────────────────────
    /** A settlement set's placement grid (spacing/separation) plus the minimum gap in chunks
        used between two starts of the set. */
    public record SetGrid(ResourceLocation setId, int spacing, int separation, int minGapChunks) {}

    /**
     * The placement grids of every random-spread settlement set in this save. May be empty
     * if no settlement set exists.
     */
    public static List<SetGrid> settlementGrids(ServerLevel world) {
        List<SetGrid> out = new ArrayList<>();
        for (net.minecraft.core.Holder<StructureSet> setEntry : world.getChunkSource().getGeneratorState().possibleStructureSets()) {
            if (!isSettlementSet(setEntry)) continue;
            if (!(setEntry.value().placement() instanceof RandomSpreadStructurePlacement s)) continue;
            int spacing = s.spacing(), separation = s.separation(), range = spacing - separation;
            out.add(new SetGrid(
                setEntry.unwrapKey().map(net.minecraft.resources.ResourceKey::location).orElse(null),
                spacing, separation, range >= 1 ? separation + 1 : spacing));
        }
        return out;
    }

    /** A set is a settlement set iff ANY structure entry in it is a settlement. */
    static boolean isSettlementSet(net.minecraft.core.Holder<StructureSet> setEntry) {
        // One settlement entry is enough to mark the whole set. Mixed sets therefore get scanned,
        // and biomeAllows and assembledSize try every entry.
        for (StructureSet.StructureSelectionEntry e : setEntry.value().structures())
            if (isSettlementEntry(e.structure())) return true;
        return false;
    }

    /**
     * Assembles the set's structure starts at this chunk via {@code generate()} and returns the
     * first valid start's footprint span (at least 1). Returns 0 when
     * gen2_confirm_settlements is off or generation throws, and -1 when no entry produces a
     * valid start here.
     */
    private static int assembledSize(ScanEnv env, net.minecraft.world.level.levelgen.RandomState noise,
                                     net.minecraft.core.Holder<StructureSet> setEntry, ChunkPos p) {
        if (!Routes.cfg().gen2_confirm_settlements) return 0;
        ChunkGenerator generator = env.generator();
        for (StructureSet.StructureSelectionEntry e : setEntry.value().structures()) {
            try {
                net.minecraft.world.level.levelgen.structure.StructureStart st = e.structure().value().generate(
                        env.registries(), generator, env.biomes(), noise, env.templates(), env.seed(), p,
                        0, env.heightLimit(), b -> e.structure().value().biomes().contains(b));
                if (st == null || !st.isValid()) continue;
                net.minecraft.world.level.levelgen.structure.BoundingBox box = st.getBoundingBox();
                // A footprint is never allowed to be 0, because 0 means "unconfirmed" and -1 means
                // "rejected" to scanTile.
                return Math.max(1, Math.max(box.getXSpan(), box.getZSpan()));
            } catch (Exception ignored) { return 0; }
        }
        return -1; // no entry produced a valid start here
    }

    /** True if any structure in this set allows the biome at this chunk's estimated surface,
        judged at the chunk middle. */
    static boolean biomeAllows(ScanEnv env, net.minecraft.world.level.levelgen.RandomState noise,
                               net.minecraft.core.Holder<StructureSet> setEntry, ChunkPos p) {
        int x = p.getMiddleBlockX(), z = p.getMiddleBlockZ();
        int minY = env.bottomY();
        // The coarse estimate may be off by up to 7 blocks. It only picks a biome layer; it is not
        // meant as an exact height.
        int y = SurfaceEstimator.estimateYCoarse(env, noise, x, z, minY, env.topY());
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> b =
            env.biomes().getNoiseBiome(net.minecraft.core.QuartPos.fromBlock(x), net.minecraft.core.QuartPos.fromBlock(y), net.minecraft.core.QuartPos.fromBlock(z), noise.sampler());
        for (StructureSet.StructureSelectionEntry e : setEntry.value().structures())
            if (e.structure().value().biomes().contains(b)) return true;
        return false;
    }

}
