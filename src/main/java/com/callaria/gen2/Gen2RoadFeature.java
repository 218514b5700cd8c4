/*
 * Draws planned routes into world generation one chunk at a time. place checks the progress and
 * config gates, then generateChunk asks RoadNetwork for every settlement-graph edge touching the
 * chunk and RoutePlanner for each edge's plan. It hands each plan to drawSlice, which walks the
 * path cells, classifies each cell, assigns chunk columns to their owning cell and sends each
 * column to the road, cave, bridge or channel drawer. Stairs gathered during a slice are mitred
 * and given headroom afterwards, and ladders go on steep steps last. The public audit and
 * diagnostic helpers reuse the same classification and clamping to report what a cell is drawn as,
 * without placing blocks.
 */
package com.callaria.gen2;

import com.callaria.Routes;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Renders the gen2 routes. Each call paints only the slice of every incident edge's
 * {@link RoutePlanner.Plan} that falls inside the current chunk, so the same road cell
 * paints identically from whichever chunk is generating.
 */
public final class Gen2RoadFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * The only instance, because the constructor is private; it is what gets registered and
     * placed.
     */
    public static final Gen2RoadFeature INSTANCE = new Gen2RoadFeature();

    /** Air cleared above the road surface. */
    private static final int CLEAR_ABOVE = 4;
    /** Max blocks a road column is raised above the terrain. */
    private static final int MAX_FILL = 12;
    /** Max blocks a road column is cut below the terrain. */
    private static final int MAX_CUT = 10;
    /**
     * In classify, a cave or portal hint becomes CAVE only when the ground lies more than this
     * above the bed. With bed 68, ground 70 gives a difference of 2, so CAVE; ground 69 gives 1,
     * so PORTAL.
     */
    private static final int MOUTH_RISE = 1;
    /** Marker for "no ramp surface Y" on a column. */
    private static final int NO_PORTAL = Integer.MIN_VALUE;
    /** Cells searched for a cave section when ramping a tunnel portal. */
    private static final int PORTAL_REACH = 24;
    /** Cells searched for a bridge section when ramping an abutment. */
    private static final int ABUTMENT_REACH = 20;
    /** Max length of a bridge support pillar. */
    private static final int MAX_PILLAR = 24;

    /**
     * Half-width of a surface road from route_width. Width 5 gives (5-1)/2 = 2, and width 4 gives
     * 1 by integer division. Widths 1 and 2 give 0, which is raised to 1. The band then covers
     * columns whose centres lie within hw + BAND_EDGE of the centre line.
     */
    private static int halfWidth() {
        return Math.max(1, (Routes.cfg().route_width - 1) / 2);
    }

    /**
     * Same rule as halfWidth, applied to route_tunnel_width; it is the band used for CAVE cells.
     */
    static int tunnelHalfWidth() {
        return Math.max(1, (Routes.cfg().route_tunnel_width - 1) / 2);
    }

    /**
     * The wider of the two bands: how far from a path cell any drawing can reach.
     */
    public static int drawnReach() {
        return Math.max(halfWidth(), tunnelHalfWidth());
    }

    /**
     * Clear blocks above a tunnel bed, never fewer than 2.
     */
    static int tunnelHeight() {
        return Math.max(2, Routes.cfg().route_tunnel_height);
    }

    /**
     * Tunnels and bridges are read from Routes.cfg() on every call rather than cached here, so
     * classify follows the current setting.
     */
    private static boolean tunnelsOn() {
        return Routes.cfg().route_tunnels;
    }

    private static boolean bridgesOn() {
        return Routes.cfg().route_bridges;
    }

    /** Deck plank used when no local wood type is found. */
    private static final Block DECK_FALLBACK = Blocks.OAK_PLANKS;

    /**
     * Frame, pillar and lantern spacings are distances along the path, compared against
     * drawSlice's travelled total rather than cell counts.
     */
    private static final int FRAME_SPACING = 5;
    private static final int PILLAR_SPACING = 6;
    private static final int SEA_LANTERN_SPACING = 6;
    private static final int CAVE_LANTERN_SPACING = 8;
    /** Aquatic markers are placed on every 4th path cell. */
    public static final int AQUATIC_MARKER_SPACING = 4;
    /** Random offset amplitude of aquatic markers from the channel edge. */
    private static final double AQUATIC_MARKER_NOISE = 2.0;
    /** Max height cleared above the road under a canopy. */
    private static final int MAX_TREE_CLEAR = 48;
    /**
     * Under a canopy, drawRoadColumn clears up to this many blocks above the heightmap top,
     * bounded by MAX_TREE_CLEAR above the surface.
     */
    private static final int CROWN_MARGIN = 5;
    /** Path cells looked ahead and behind for the travel direction. */
    private static final int FACING_WINDOW = 3;
    /** Side drop that earns a handrail on a road edge. */
    private static final int HANDRAIL_DROP = 3;
    /**
     * Lamp posts come at most once per this many blocks travelled, and only on a rail-anchor
     * column.
     */
    private static final int ROAD_LAMP_SPACING = 16;

    /**
     * Gen2Wood picks the plank for the location; a null answer falls back to oak planks.
     */
    private static Block deckSurface(WorldGenLevel world, int x, int y, int z) {
        Block planks = Gen2Wood.at(world, x, y, z).planks();
        return planks == null ? DECK_FALLBACK : planks;
    }

    /**
     * Uses the no-config codec, so the feature carries no per-placement settings.
     */
    private Gen2RoadFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /** How a stretch of road is drawn; the ordinal is reported to the generation map. */
    private enum Kind { ROAD, CAVE, BRIDGE, AQUATIC, SUBAQUATIC, PORTAL, ABUTMENT }

    /** Per-route decoration choices, rolled from the plan hash. */
    private record RoadDeco(Block railFence, boolean lit, Block lampCap, boolean aquaticLit) {}

    /**
     * Every chunk that draws the same plan gets the same decoration, because the only input is the
     * plan hash. Surface and underwater lighting read different bits of the hash (shifted by 23
     * and 41), so the two rolls vary separately. In the rolled case, about 55 of every 100 hash
     * values light the road and 75 light the channel.
     */
    private static RoadDeco rollDeco(long hash) {
        // Each setting is ON, OFF, or rolled from its own hash bits.
        boolean lit;
        switch (Routes.cfg().route_surface_illumination) {
            case ON -> lit = true;
            case OFF -> lit = false;
            default -> lit = Math.floorMod(hash >> 23, 100) < 55;
        }
        boolean aquaticLit;
        switch (Routes.cfg().route_underwater_illumination) {
            case ON -> aquaticLit = true;
            case OFF -> aquaticLit = false;
            default -> aquaticLit = Math.floorMod(hash >> 41, 100) < 75;
        }
        return new RoadDeco(Gen2RoadStyle.handrailFence(hash), lit, Gen2RoadStyle.lampCap(hash),
                aquaticLit);
    }

    /**
     * compareAndSet lets exactly one call log the first-run message, even when chunks generate on
     * several threads.
     */
    private static final AtomicBoolean FIRST_RUN = new AtomicBoolean();
    /**
     * Counts every failed chunk. Only the first five are logged, and the count keeps rising after
     * that.
     */
    private static final AtomicInteger ERRORS_LOGGED = new AtomicInteger();

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // The phase is set and the chunk counted before any gate, so chunks that return early are
        // still counted as drawn.
        Gen2Progress.setPhase(Gen2Progress.Phase.DRAWING);
        Gen2Progress.noteChunkDrawn();
        if (!Gen2Progress.gen2Armed()) return false;
        if (!Routes.cfg().enable_route_generation) return false;
        // While stopping, calls on the thread that isDhThread reports are skipped.
        if (Gen2Progress.stopping() && Gen2Progress.isDhThread()) return false;

        BlockPos origin = ctx.origin();
        // An arithmetic shift floors negative coordinates: block x = -1 gives chunk -1, and x = 15
        // gives chunk 0.
        int chunkX = origin.getX() >> 4;
        int chunkZ = origin.getZ() >> 4;
        // A failure in any edge aborts the rest of this chunk's drawing, but world generation goes
        // on.
        try {
            return generateChunk(ctx, chunkX, chunkZ);
        } catch (Exception e) {
            // Only this chunk's slice is skipped; the first few errors are logged.
            if (ERRORS_LOGGED.incrementAndGet() <= 5) {
                Routes.LOGGER.error("[Routes gen2] feature error at chunk [{}, {}] \u2014 slice skipped.",
                        chunkX, chunkZ, e);
            }
            return false;
        }
    }

    /**
     * Per edge, the order is: plan, draw the slice, place rest stops and dock tips, then place
     * signs. Junctions, fork hubs and crossing-rail removal run once after the loop, over all
     * edges together.
     */
    private static boolean generateChunk(FeaturePlaceContext<NoneFeatureConfiguration> ctx,
                                         int chunkX, int chunkZ) {
        WorldGenLevel world = ctx.level();
        ServerLevel server = world.getLevel();

        // Logged once to confirm the feature fires.
        if (FIRST_RUN.compareAndSet(false, true)) {
            Routes.LOGGER.info("[Routes gen2] feature ALIVE \u2014 first invocation at chunk [{}, {}].",
                    chunkX, chunkZ);
        }

        // The settlement report does not depend on routes, so it comes before the early return for
        // chunks without edges.
        if (hasSettlementReference(world, server, chunkX, chunkZ)) {
            Gen2Map.report(chunkX, chunkZ, Gen2Map.KIND_CITY);
        }

        // Every edge is planned again per chunk through RoutePlanner.plan. The same plan must come
        // back from every chunk, or neighbouring slices would not meet.
        List<SettlementGraph.Edge> edges = RoadNetwork.edgesTouching(server, chunkX, chunkZ);
        if (edges.isEmpty()) return false;
        boolean placed = false;
        for (SettlementGraph.Edge edge : edges) {
            RoutePlanner.Plan plan = RoutePlanner.plan(server, edge);
            if (plan.failed()) continue; // a dropped corridor has no geometry to draw
            long drawT = Gen2Bench.start();
            int reported = drawSlice(world, plan, chunkX, chunkZ);
            // A non-negative result is the highest Kind ordinal drawn, and it is passed on to the
            // generation map.
            if (reported >= 0) {
                placed = true;
                Gen2Map.report(chunkX, chunkZ, reported, edge);
            }
            placed |= Gen2Landmarks.restStops(
                    world, plan, chunkX, chunkZ, server.getSeed());
            placed |= Gen2Landmarks.dockTips(world, plan, edge, chunkX, chunkZ);
            Gen2Bench.stop(Gen2Bench.Stage.DRAWER, drawT);
            long signT = Gen2Bench.start();
            placed |= Gen2Landmarks.routeSigns(
                    world, server, plan, edge, chunkX, chunkZ);
            Gen2Bench.stop(Gen2Bench.Stage.SIGNS, signT);
        }
        long markT = Gen2Bench.start();
        // These run after every edge's slice is drawn, so rails from all routes are already in the
        // chunk when clearCrossingRails looks for them.
        placed |= Gen2Landmarks.junctions(world, server, edges, chunkX, chunkZ);
        placed |= Gen2Landmarks.forkHub(world, server, edges, chunkX, chunkZ);
        placed |= clearCrossingRails(
                world, server, edges, chunkX, chunkZ);
        // Junction, fork and crossing work is timed under the SIGNS stage as well.
        Gen2Bench.stop(Gen2Bench.Stage.SIGNS, markT);
        return placed;
    }

    /** Longest rise bridged with a ladder. */
    private static final int MAX_CLIMB_LADDER = 16;
    /** Max height difference between two routes that still counts as a crossing. */
    private static final int CROSS_LEVEL_GAP = 4;
    /** Height above the higher crossing bed cleared of rails. */
    private static final int CROSS_CLEAR_HEIGHT = 3;
    /**
     * Half a block of slack beyond the half-width. A column counts as on the band when its
     * perpendicular offset from the cell is at most hw + 0.5.
     */
    private static final double BAND_EDGE = 0.5;
    /**
     * Columns up to one block ahead of or behind a cell fall in its brush, so consecutive cells
     * overlap and diagonal stretches leave no gaps.
     */
    private static final double BRUSH_REACH = 1.0;
    /** Cells at each route end that are skipped while inside a settlement. */
    private static final int TOWN_TRIM_CELLS = 200;

    /** Places a ladder on the low side of a step between cells i-1 and i. */
    private static boolean placeClimbLadders(WorldGenLevel world, long[] cells, int[] ys, int i,
                                             int chunkX, int chunkZ) {
        // Only steps of 2 to 16 blocks get ladders. Example: ys[i-1] = 64 and ys[i] = 68 give a
        // rise of 4, with lo = i-1 and hi = i. Ladders then fill Y 65..68 in the low column, each
        // resting on the high column.
        int rise = ys[i] - ys[i - 1];
        if (Math.abs(rise) < 2 || Math.abs(rise) > MAX_CLIMB_LADDER) return false;
        int lo = rise > 0 ? i - 1 : i;
        int hi = rise > 0 ? i : i - 1;
        int lx = RoutePlanner.unpackX(cells[lo]);
        int lz = RoutePlanner.unpackZ(cells[lo]);
        int hx = RoutePlanner.unpackX(cells[hi]);
        int hz = RoutePlanner.unpackZ(cells[hi]);
        // The ladder column must lie in this chunk. Two cells in the same column have no side to
        // climb against.
        if (lx >> 4 != chunkX || lz >> 4 != chunkZ || (lx == hx && lz == hz)) return false;
        // The ladder faces away from the high column along the dominant axis. With the low column
        // at x = 10 and the high one at x = 11, lx - hx = -1 gives WEST, and the ladder hangs on
        // the east neighbour's west face.
        Direction facing = Math.abs(lx - hx) >= Math.abs(lz - hz)
                ? (lx - hx >= 0 ? Direction.EAST : Direction.WEST)
                : (lz - hz >= 0 ? Direction.SOUTH : Direction.NORTH);
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
        boolean placed = false;
        for (int y = ys[lo] + 1; y <= ys[hi]; y++) {
            BlockPos back = new BlockPos(hx, y, hz);
            // A height where the high column has no sturdy face toward the ladder is skipped, but
            // the climb goes on above it.
            if (!world.getBlockState(back).isFaceSturdy(world, back, facing)) continue;
            BlockPos pos = new BlockPos(lx, y, lz);
            BlockState here = world.getBlockState(pos);
            // Stops at the first build block and keeps what was already placed, so a ladder never
            // replaces part of a build.
            if (Gen2RoadStyle.isBuild(world, pos, here)) return placed;
            world.setBlock(pos, ladder, 2);
            placed = true;
        }
        if (!placed) return false;
        // Headroom at the top of the ladder.
        for (int y = ys[hi] + 1; y <= ys[hi] + 2; y++) {
            BlockPos head = new BlockPos(lx, y, lz);
            BlockState s = world.getBlockState(head);
            if (!s.isAir() && !Gen2RoadStyle.isBuild(world, head, s) && s.getFluidState().isEmpty()) {
                world.setBlock(head, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        return true;
    }

    /**
     * Assigns each column of this chunk that lies in the band to its nearest path cell.
     * Cells near the route ends that sit inside a settlement are marked in {@code trimmed}.
     */
    private static Map<Long, Integer> buildOwners(WorldGenLevel world, long[] cells, int hw,
                                                  int chunkX, int chunkZ, boolean[] trimmed) {
        // Every column gets a single owner, so overlapping brushes from neighbouring cells cannot
        // draw one column at two heights.
        int minBX = chunkX << 4;
        int minBZ = chunkZ << 4;
        Map<Long, Integer> owners = new HashMap<>();
        Map<Long, Integer> best = new HashMap<>();
        for (int i = 0; i < cells.length; i++) {
            int x = RoutePlanner.unpackX(cells[i]);
            int z = RoutePlanner.unpackZ(cells[i]);
            // Cells further than hw + 1 from the chunk cannot reach any of its columns.
            if (x < minBX - hw - 1 || x > minBX + 16 + hw
                    || z < minBZ - hw - 1 || z > minBZ + 16 + hw) continue;
            // Only the first and last TOWN_TRIM_CELLS cells are tested against settlements. A
            // trimmed cell owns no column, and drawSlice and plannedYAt skip it too.
            if ((i < TOWN_TRIM_CELLS || i >= cells.length - TOWN_TRIM_CELLS)
                    && insideSettlement(world, x, z)) {
                trimmed[i] = true;
                continue;
            }
            double ux = trackX(cells, i);
            double uz = trackZ(cells, i);
            // (px, pz) is the unit track direction turned a quarter turn, so perp is the signed
            // sideways offset and along the forward offset.
            double px = -uz;
            double pz = ux;
            for (int dz = -hw - 1; dz <= hw + 1; dz++) {
                for (int dx = -hw - 1; dx <= hw + 1; dx++) {
                    double perp = dx * px + dz * pz;
                    double along = dx * ux + dz * uz;
                    if (Math.abs(perp) > hw + BAND_EDGE) continue;
                    if (Math.abs(along) > BRUSH_REACH) continue;
                    int cx = x + dx;
                    int cz = z + dz;
                    if (cx >> 4 != chunkX || cz >> 4 != chunkZ) continue;
                    // x goes into the high 32 bits and z into the low 32. Masking z stops a
                    // negative z from sign-extending over the x bits.
                    long col = (long) cx << 32 | cz & 0xFFFFFFFFL;
                    int d2 = dx * dx + dz * dz;
                    Integer prev = best.get(col);
                    // The nearest cell by squared offset wins. On a tie the earlier cell keeps the
                    // column, because the comparison is strict.
                    if (prev == null || d2 < prev) {
                        best.put(col, d2);
                        owners.put(col, i);
                    }
                }
            }
        }
        return owners;
    }

    /** Removes railings where two surface routes cross at nearly the same height. */
    private static boolean clearCrossingRails(WorldGenLevel world, ServerLevel server,
                                              List<SettlementGraph.Edge> edges, int chunkX, int chunkZ) {
        // A crossing needs at least two routes.
        if (edges.size() < 2) return false;
        int hw = halfWidth();
        int minBX = chunkX << 4;
        int minBZ = chunkZ << 4;
        // column -> {claiming edge, lowest bed Y, highest bed Y}
        Map<Long, int[]> claim = new HashMap<>();
        Set<Long> crossings = new HashSet<>();
        for (int p = 0; p < edges.size(); p++) {
            RoutePlanner.Plan plan = RoutePlanner.plan(server, edges.get(p));
            if (plan.failed()) continue;
            long[] cells = plan.cells();
            int[] ys = plan.cellYs();
            byte[] sections = plan.sections();
            for (int i = 0; i < cells.length; i++) {
                int cx = RoutePlanner.unpackX(cells[i]);
                int cz = RoutePlanner.unpackZ(cells[i]);
                if (cx < minBX - hw || cx > minBX + 15 + hw
                        || cz < minBZ - hw || cz > minBZ + 15 + hw) continue;
                Kind kind = hintKind(i < sections.length ? sections[i] : 0);
                // Tunnel and water cells are not surface roads, so they claim nothing. With
                // tunnels off, cave cells are drawn as road and do claim.
                if ((kind == Kind.CAVE && tunnelsOn()) || kind == Kind.AQUATIC
                        || kind == Kind.SUBAQUATIC) continue;
                // The claim uses a plain square around each cell, not the oriented band used in
                // drawing.
                for (int dz = -hw; dz <= hw; dz++) {
                    for (int dx = -hw; dx <= hw; dx++) {
                        int x = cx + dx;
                        int z = cz + dz;
                        if (x >> 4 != chunkX || z >> 4 != chunkZ) continue;
                        long col = (long) x << 32 | z & 0xFFFFFFFFL;
                        int[] prev = claim.get(col);
                        if (prev == null) {
                            claim.put(col, new int[]{p, ys[i], ys[i]});
                        } else {
                            prev[1] = Math.min(prev[1], ys[i]);
                            prev[2] = Math.max(prev[2], ys[i]);
                            // The column becomes a crossing when another route claims it and all
                            // beds lie within four blocks. Beds 70 and 72 (spread 2) cross; beds
                            // 70 and 80 (spread 10) pass over each other and keep their rails.
                            if (prev[0] != p && prev[2] - prev[1] <= CROSS_LEVEL_GAP) {
                                crossings.add(col);
                            }
                        }
                    }
                }
            }
        }
        boolean cleared = false;
        for (long col : crossings) {
            int x = (int) (col >> 32);
            int z = (int) col;
            int[] beds = claim.get(col);
            // The scan runs from just above the lowest bed to three above the highest bed. A solid
            // non-railing block directly on the lower bed does not end it, because that may be the
            // other road's fill. Any solid block higher up does.
            for (int y = beds[1] + 1; y <= beds[2] + CROSS_CLEAR_HEIGHT; y++) {
                BlockPos p = new BlockPos(x, y, z);
                BlockState s = world.getBlockState(p);
                if (Gen2RoadStyle.isRailing(s)) {
                    world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    cleared = true;
                } else if (y > beds[1] + 1 && !s.isAir()) {
                    break;
                }
            }
        }
        return cleared;
    }

    /**
     * Draws the part of {@code plan} inside chunk ({@code chunkX}, {@code chunkZ}).
     * Returns the highest {@link Kind} ordinal drawn, or -1 when nothing was drawn.
     */
    public static int drawSlice(WorldGenLevel world, RoutePlanner.Plan plan,
                                 int chunkX, int chunkZ) {
        // done is shared by every column of this call, so each column is drawn once even where
        // brushes overlap. stairs collects stair positions for the corner and exit passes that run
        // after the loop.
        int minBX = chunkX << 4;
        int minBZ = chunkZ << 4;
        int hw = halfWidth();
        int cw = tunnelHalfWidth();
        int reach = Math.max(hw, cw);
        Set<Long> done = new HashSet<>();
        // Stairs laid in this slice, reshaped at corners after the run.
        List<BlockPos> stairs = new ArrayList<>();
        // -1 = nothing drawn here.
        int reported = -1;

        long[] cells = plan.cells();
        int[] ys = plan.cellYs();
        byte[] sections = plan.sections();
        // About 65 of every 100 plan hashes give timber-framed tunnels with plank roofs; the rest
        // get stone with floor lanterns. Because the choice comes from the hash, every chunk of
        // the route agrees.
        boolean carvedCave = Math.floorMod(plan.hash(), 100) < 65;
        RoadDeco deco = rollDeco(plan.hash());
        int seaLevel = world.getLevel().getSeaLevel();
        // Distance along the path drives the spacing of frames, pillars and lights.
        double travelled = 0.0;
        double nextFrame = 0.0;
        double nextPillar = 0.0;
        double nextSeaLantern = 0.0;
        double nextCaveLantern = 0.0;
        double nextRoadLamp = 0.0;

        boolean[] trimmed = new boolean[cells.length];
        Map<Long, Integer> owners = buildOwners(
                world, cells, hw, chunkX, chunkZ, trimmed);

        // Cells whose step from the previous cell is high enough to need a ladder.
        List<Integer> walls = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            int x = RoutePlanner.unpackX(cells[i]);
            int z = RoutePlanner.unpackZ(cells[i]);
            if (i > 0) {
                // A straight step adds 1 and a diagonal step adds about 1.414.
                travelled += Math.hypot(x - RoutePlanner.unpackX(cells[i - 1]),
                                        z - RoutePlanner.unpackZ(cells[i - 1]));
            }
            // Example with FRAME_SPACING 5: cell 0 at distance 0 is a frame row and sets the next
            // to 5. A cell at 4.83 is not one; a cell at 5.24 is, and moves the next to 10.24.
            boolean frameRow = travelled >= nextFrame;
            boolean pillarRow = travelled >= nextPillar;
            boolean seaLanternRow = travelled >= nextSeaLantern;
            boolean caveLanternRow = travelled >= nextCaveLantern;
            boolean roadLampRow = travelled >= nextRoadLamp;
            if (frameRow) nextFrame = travelled + FRAME_SPACING;
            if (pillarRow) nextPillar = travelled + PILLAR_SPACING;
            if (seaLanternRow) nextSeaLantern = travelled + SEA_LANTERN_SPACING;
            if (caveLanternRow) nextCaveLantern = travelled + CAVE_LANTERN_SPACING;
            if (roadLampRow) nextRoadLamp = travelled + ROAD_LAMP_SPACING;

            // The skip comes after the counters update, so cells out of reach still advance the
            // spacing.
            if (x < minBX - reach - 1 || x > minBX + 16 + reach
                    || z < minBZ - reach - 1 || z > minBZ + 16 + reach) continue;
            // Trimmed cells still sit in the owner map's input, but neither own nor draw columns.
            if (trimmed[i]) continue;
            int bedY = ys[i];
            int anchorY = Gen2RoadStyle.groundTop(world, x, z);

            // Plans whose sections array is shorter than cells pass hint 0 for the rest, which
            // hintKind reads as ROAD.
            Kind kind = classify(world, x, z, bedY, anchorY,
                i < sections.length ? sections[i] : 0);
            // Portals and abutments are reported to the map as ROAD.
            int mapKind = (kind == Kind.PORTAL || kind == Kind.ABUTMENT
                    ? Kind.ROAD : kind).ordinal();
            // Water cells are reported when the cell itself is in this chunk, or when
            // drawAquaticMarkers reports a marker placed.
            if (kind == Kind.AQUATIC) {
                // Open water is not paved; only markers are placed along the channel.
                if (x >> 4 == chunkX && z >> 4 == chunkZ) {
                    reported = Math.max(reported, Kind.AQUATIC.ordinal());
                }
                if (drawAquaticMarkers(world, cells, i, seaLevel, deco.aquaticLit(),
                        done)) {
                    reported = Math.max(reported, Kind.AQUATIC.ordinal());
                }
            } else {
                if (x >> 4 == chunkX && z >> 4 == chunkZ) {
                    reported = Math.max(reported, mapKind);
                }
                // Portals ramp toward the nearest cave cell, abutments toward the nearest bridge cell.
                int rampY;
                // Portals ramp within 24 cells toward CAVE cells, at one block per cell. Abutments
                // ramp within 20 cells toward BRIDGE cells, at one block per two cells.
                switch (kind) {
                    case PORTAL -> rampY = rampSurfaceY(plan, i, anchorY, PORTAL_REACH,
                        Kind.CAVE);
                    case ABUTMENT -> rampY = rampSurfaceY(plan, i, anchorY, ABUTMENT_REACH, 2,
                        Kind.BRIDGE);
                    default -> rampY = NO_PORTAL;
                }
                // A bridge next to open water sits at sea level.
                if (kind == Kind.BRIDGE && touchesOpenWater(sections, i)) bedY = seaLevel;
                // Ladders wait in walls until every column is drawn, so the high column's blocks
                // exist when placeClimbLadders checks them for a sturdy face.
                if (i > 0 && (kind == Kind.ROAD || kind == Kind.PORTAL
                        || kind == Kind.ABUTMENT)
                        && stepBetween(world, cells, ys, i, chunkX, chunkZ) >= 2) {
                    walls.add(i);
                }
                Direction facing = travelFacing(cells, i);
                double ux = trackX(cells, i);
                double uz = trackZ(cells, i);
                double px = -uz;
                double pz = ux;

                // Caves use the tunnel width.
                int bw = kind == Kind.CAVE ? cw : hw;

                // One rail-side column per side is chosen per cell. Lamps, frames and pillars go
                // only there, so they appear once across the width instead of on every edge column
                // the brush touches.
                long railAnchors = edgeAnchors(bw, ux, uz, px, pz);
                for (int dz = -bw - 1; dz <= bw + 1; dz++) {
                    for (int dx = -bw - 1; dx <= bw + 1; dx++) {
                        double perp = dx * px + dz * pz;
                        double along = dx * ux + dz * uz;
                        if (Math.abs(perp) > bw + BAND_EDGE) continue; // slightly wider than the
                        if (Math.abs(along) > BRUSH_REACH) continue;   // band, to overlap neighbours
                        // A column is drawn only by the path cell that owns it.
                        Integer own = owners.get(
                                (long) (x + dx) << 32 | (z + dz) & 0xFFFFFFFFL);
                        // The owner map is built with the road half-width. A wider tunnel band
                        // therefore reaches columns with no owner, and those go to the first cell
                        // that draws them through done.
                        if (own != null && own != i) continue;
                        // The outer half-block of the band is rail side. With bw 2, that is |perp|
                        // in (1.5, 2.5].
                        boolean railSide = Math.abs(perp) > bw - 0.5;
                        int colBedY = bedY;
                        // Road columns take a Y interpolated between cells, so slopes change
                        // smoothly inside a cell's brush. Other kinds use the cell's own bed.
                        if (kind == Kind.ROAD) {
                            int interpolated = plannedYAt(cells, ys, trimmed, hw, i,
                                    x + dx, z + dz);
                            if (interpolated != OFF_ROAD) colBedY = interpolated;
                        }
                        Direction stairFacing = stairFacingAt(cells, ys, trimmed,
                                hw, i, x + dx, z + dz, colBedY);
                        if (drawColumn(world, kind, carvedCave, deco,
                                x + dx, z + dz, colBedY, rampY, stairFacing, facing,
                                stairs, railSide,
                                packedOffset(dx, dz) == (int) (railAnchors >> 32)
                                        || packedOffset(dx, dz) == (int) railAnchors,
                                dx == 0 && dz == 0, frameRow, pillarRow, seaLanternRow,
                                caveLanternRow, roadLampRow, chunkX, chunkZ, done)) {
                            reported = Math.max(reported, mapKind);
                        }
                    }
                }
            }
        }
        // Stairs are mitred before exits are opened. Both passes need the whole slice in place, so
        // each stair sees its final neighbours.
        mitreStairs(world, stairs);
        openStairExits(world, stairs);
        for (int wall : walls) {
            placeClimbLadders(world, cells, ys, wall, chunkX, chunkZ);
        }
        return reported;
    }

    /** Height step between cells i-1 and i, measured on the built road when both lie in this chunk. */
    private static int stepBetween(WorldGenLevel world, long[] cells, int[] ys, int i,
                                   int chunkX, int chunkZ) {
        // The planned difference is the fallback when either cell lies outside this chunk.
        int planned = Math.abs(ys[i] - ys[i - 1]);
        int ax = RoutePlanner.unpackX(cells[i]);
        int az = RoutePlanner.unpackZ(cells[i]);
        int bx = RoutePlanner.unpackX(cells[i - 1]);
        int bz = RoutePlanner.unpackZ(cells[i - 1]);
        // With both cells here, the step is measured on clamped heights, since the built surface
        // can sit far from the plan. Example: planned 64 and 80 over ground 64 clamp to 64 and 76,
        // a step of 12.
        if (ax >> 4 == chunkX && az >> 4 == chunkZ && bx >> 4 == chunkX && bz >> 4 == chunkZ) {
            return Math.abs(builtY(world, ax, az, ys[i]) - builtY(world, bx, bz, ys[i - 1]));
        }
        return planned;
    }

    /** Planned Y clamped to the fill/cut limits around the ground. */
    private static int builtY(WorldGenLevel world, int x, int z, int planned) {
        int ground = Gen2RoadStyle.groundTop(world, x, z);
        // The same clamp as drawRoadColumn, stand and explainStep. With ground 64, plans above 76
        // become 76 and plans below 54 become 54.
        return Math.max(ground - MAX_CUT, Math.min(planned, ground + MAX_FILL));
    }

    /** Clears headroom in front of the low end of each stair. */
    private static void openStairExits(WorldGenLevel world, List<BlockPos> stairs) {
        // Entries may have been overwritten since they were recorded, so each is checked again as
        // a stair.
        for (BlockPos pos : stairs) {
            BlockState state = world.getBlockState(pos);
            if (!Gen2RoadStyle.isStair(state)) continue;
            // A stair's FACING points to its high side, so the opposite direction leads out over
            // the lower neighbour, which gets four blocks of headroom.
            Direction out = state.getValue(StairBlock.FACING).getOpposite();
            BlockPos ahead = pos.relative(out);
            for (int dy = 1; dy <= 4; dy++) {
                BlockPos p = ahead.above(dy);
                BlockState there = world.getBlockState(p);
                // Air and fluids are passed over. A build block ends the clearing for this stair,
                // and removed blocks take unsupported neighbours with them.
                if (there.isAir() || !there.getFluidState().isEmpty()) continue;
                if (Gen2RoadStyle.isBuild(world, p, there)) break;
                world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                dropOrphans(world, p);
            }
        }
    }

    /**
     * Each recorded stair and its four horizontal neighbours are reshaped. A new stair can change
     * the correct corner of a stair laid earlier beside it.
     */
    private static void mitreStairs(WorldGenLevel world, List<BlockPos> stairs) {
        for (BlockPos pos : stairs) {
            reshape(world, pos);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                reshape(world, pos.relative(side));
            }
        }
    }

    /**
     * Writes the block only when the shape changes, so straight runs cause no extra block updates.
     */
    private static void reshape(WorldGenLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (!Gen2RoadStyle.isStair(state)) return;
        Direction facing = state.getValue(StairBlock.FACING);
        StairsShape shape = mitre(world, pos, facing);
        if (shape != state.getValue(StairBlock.SHAPE)) {
            world.setBlock(pos, state.setValue(StairBlock.SHAPE, shape), 2);
        }
    }

    /** Corner shape of a stair from the facing of the stairs in front of and behind it. */
    private static StairsShape mitre(WorldGenLevel world, BlockPos pos, Direction facing) {
        // A perpendicular stair in front makes an outer corner; one behind makes an inner corner.
        // The front is checked first and wins when both apply.
        Direction front = neighbourStairFacing(world, pos.relative(facing));
        if (front != null && front.getAxis() != facing.getAxis()) {
            return front == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
        }
        Direction back = neighbourStairFacing(world, pos.relative(facing.getOpposite()));
        if (back != null && back.getAxis() != facing.getAxis()) {
            return back == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
        }
        return StairsShape.STRAIGHT;
    }

    /**
     * Null means the block there is not a stair.
     */
    private static Direction neighbourStairFacing(WorldGenLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        return Gen2RoadStyle.isStair(state) ? state.getValue(StairBlock.FACING) : null;
    }

    /**
     * Adds 64 to each offset and packs dx above dz in 8-bit fields, so small negative offsets stay
     * distinct. Example: (-2, 1) gives 62 << 8 | 65 = 15937. Offsets from -64 to 191 fit.
     */
    private static int packedOffset(int dx, int dz) {
        return dx + 64 << 8 | dz + 64;
    }

    /**
     * Picks one rail-side offset on each side of the band, closest to the cell's
     * perpendicular; returns them packed as (positive side << 32 | negative side).
     */
    private static long edgeAnchors(int hw, double ux, double uz, double px, double pz) {
        // A side with no rail-side column keeps 0, which no offset in the brush range packs to, so
        // no column matches it.
        int pos = 0;
        int neg = 0;
        double bestPos = Double.MAX_VALUE;
        double bestNeg = Double.MAX_VALUE;
        for (int dz = -hw - 1; dz <= hw + 1; dz++) {
            for (int dx = -hw - 1; dx <= hw + 1; dx++) {
                double perp = dx * px + dz * pz;
                double along = dx * ux + dz * uz;
                if (Math.abs(perp) > hw + BAND_EDGE) continue;
                if (Math.abs(along) > BRUSH_REACH) continue;
                if (Math.abs(perp) <= hw - 0.5) continue;
                // Columns near the cell's perpendicular line score best, and wider ones break
                // ties. Example: heading east with hw 2, the rail sides are dz = ±2. Scores are
                // |dx|*4 - 2, so the anchors are (0, 2) and (0, -2).
                double score = Math.abs(along) * 4.0 - Math.abs(perp);
                if (perp > 0.0 && score < bestPos) {
                    bestPos = score;
                    pos = packedOffset(dx, dz);
                } else if (perp < 0.0 && score < bestNeg) {
                    bestNeg = score;
                    neg = packedOffset(dx, dz);
                }
            }
        }
        return (long) pos << 32 | neg & 0xFFFFFFFFL;
    }

    /**
     * A central difference over the neighbouring cells gives the unit track direction; end cells
     * use their single neighbour. If the two cells coincide, the direction defaults to (1, 0).
     */
    private static double trackX(long[] cells, int i) {
        int j = Math.min(cells.length - 1, i + 1);
        int k = Math.max(0, i - 1);
        double dx = RoutePlanner.unpackX(cells[j]) - RoutePlanner.unpackX(cells[k]);
        double dz = RoutePlanner.unpackZ(cells[j]) - RoutePlanner.unpackZ(cells[k]);
        double len = Math.hypot(dx, dz);
        return len < 1e-06 ? 1.0 : dx / len;
    }

    private static double trackZ(long[] cells, int i) {
        int j = Math.min(cells.length - 1, i + 1);
        int k = Math.max(0, i - 1);
        double dx = RoutePlanner.unpackX(cells[j]) - RoutePlanner.unpackX(cells[k]);
        double dz = RoutePlanner.unpackZ(cells[j]) - RoutePlanner.unpackZ(cells[k]);
        double len = Math.hypot(dx, dz);
        return len < 1e-06 ? 0.0 : dz / len;
    }

    /**
     * Classification checks the real world first. Water or ice on top forces BRIDGE when the hint
     * and settings allow it, and AQUATIC otherwise. A BRIDGE hint or a bed more than MAX_FILL
     * above solid footing gives a bridge when bridges are on. Cave and portal hints count only
     * with tunnels on. Everything else is ABUTMENT or ROAD.
     */
    private static Kind classify(WorldGenLevel world, int x, int z, int bedY, int groundY, byte hint) {
        int realTop = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockState topState = world.getBlockState(new BlockPos(x, realTop, z));
        boolean realWater = Gen2RoadStyle.isIce(topState) || Gen2RoadStyle.isWaterColumn(topState);
        Kind h = hintKind(hint);
        if (realWater) {
            return h == Kind.BRIDGE && bridgesOn() ? Kind.BRIDGE : Kind.AQUATIC;
        }
        if (h == Kind.BRIDGE && bridgesOn()) return Kind.BRIDGE;
        int footing = firstSolidAtOrBelow(world, x, z, bedY);
        // Example: bed 90 over footing 70 is a 20-block gap, more than 12, so a bridge. With
        // bridges off, the cell falls through to road and the column is clamped.
        if (bedY - footing > MAX_FILL && bridgesOn()) return Kind.BRIDGE;
        if ((h == Kind.CAVE || h == Kind.PORTAL) && tunnelsOn()) {
            return groundY - bedY > MOUTH_RISE ? Kind.CAVE : Kind.PORTAL;
        }
        return h == Kind.ABUTMENT ? Kind.ABUTMENT : Kind.ROAD;
    }

    /**
     * Plan sections hold Kind ordinals, so the order in which Kind's constants are declared is the
     * encoding. Bytes outside the range read as ROAD.
     */
    private static Kind hintKind(byte hint) {
        Kind[] kinds = Kind.values();
        return hint >= 0 && hint < kinds.length ? kinds[hint] : Kind.ROAD;
    }

    /**
     * Fluids and replaceable blocks are passed over. The loop stops above the minimum build
     * height, so that height is returned when nothing solid is found.
     */
    private static int firstSolidAtOrBelow(WorldGenLevel world, int x, int z, int fromY) {
        int bottom = world.getMinBuildHeight();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = fromY; y > bottom; y--) {
            BlockState s = world.getBlockState(p.set(x, y, z));
            if (!s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()) return y;
        }
        return bottom;
    }

    public static boolean insideSettlement(WorldGenLevel world, int x, int z) {
        try {
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos pos = new BlockPos(x, y, z);
            // During generation the structure lookup is scoped to the region being generated.
            StructureManager structures = world instanceof WorldGenRegion region
                    ? world.getLevel().structureManager().forWorldGenRegion(region)
                    : world.getLevel().structureManager();
            return structures.getStructureWithPieceAt(pos, SettlementScanner::isSettlementEntry)
                    != StructureStart.INVALID_START;
        } catch (Exception e) {
            return false;
        }
    }

    /** Index of the first cell from the given route end that is no longer inside a nearby settlement. */
    public static int townTip(WorldGenLevel world, RoutePlanner.Plan plan, boolean fromStart,
                              int chunkX, int chunkZ) {
        long[] cells = plan.cells();
        int step = fromStart ? 1 : -1;
        int i = fromStart ? 0 : cells.length - 1;
        // At most TOWN_TRIM_CELLS cells, or half the path, are walked, so the two ends never scan
        // past each other.
        int limit = Math.min(TOWN_TRIM_CELLS, cells.length / 2);
        for (int n = 0; n < limit; n++) {
            int x = RoutePlanner.unpackX(cells[i]);
            int z = RoutePlanner.unpackZ(cells[i]);
            // The walk stops at the first cell more than one chunk away or outside a settlement.
            // Example: from the start with cells 0..5 inside, the result is 6.
            if (Math.abs((x >> 4) - chunkX) > 1 || Math.abs((z >> 4) - chunkZ) > 1
                    || !insideSettlement(world, x, z)) break;
            i += step;
        }
        return i;
    }

    public enum GapKind { OK, WATER, BUILD }

    /**
     * Bridges and caves always count as OK. Other kinds report BUILD when the ground top block is
     * a build block.
     */
    public static GapKind auditCell(WorldGenLevel world, int x, int z, int bedY, byte hint) {
        int ground = Gen2RoadStyle.groundTop(world, x, z);
        Kind kind = classify(world, x, z, bedY, ground, hint);
        if (kind == Kind.AQUATIC || kind == Kind.SUBAQUATIC) return GapKind.WATER;
        if (kind == Kind.BRIDGE || kind == Kind.CAVE) return GapKind.OK;
        BlockPos topPos = new BlockPos(x, ground, z);
        return Gen2RoadStyle.isBuild(world, topPos, world.getBlockState(topPos)) ? GapKind.BUILD : GapKind.OK;
    }

    /** The section a path cell is drawn as and the Y a traveller stands at there. */
    public record Stand(String section, int y, boolean water) {}

    /**
     * Reproduces the height each kind is drawn at: clamped ground for roads, the bed for caves and
     * bridges, and ramp heights for portals and abutments. Water cells report Y 0 with water set.
     */
    public static Stand stand(WorldGenLevel world, RoutePlanner.Plan plan, int i) {
        long[] cells = plan.cells();
        int x = RoutePlanner.unpackX(cells[i]);
        int z = RoutePlanner.unpackZ(cells[i]);
        int bedY = plan.cellYs()[i];
        byte[] sections = plan.sections();
        byte hint = i < sections.length ? sections[i] : 0;
        int ground = Gen2RoadStyle.groundTop(world, x, z);
        Kind kind = classify(world, x, z, bedY, ground, hint);
        return switch (kind) {
            case ROAD -> new Stand(kind.name(),
                    Math.max(ground - MAX_CUT, Math.min(bedY, ground + MAX_FILL)), false);
            case CAVE, BRIDGE -> new Stand(kind.name(), bedY, false);
            case AQUATIC, SUBAQUATIC -> new Stand(kind.name(), 0, true);
            case PORTAL -> new Stand(kind.name(),
                    rampSurfaceY(plan, i, ground, PORTAL_REACH, Kind.CAVE), false);
            case ABUTMENT -> new Stand(kind.name(),
                    rampSurfaceY(plan, i, ground, ABUTMENT_REACH, 2, Kind.BRIDGE), false);
        };
    }

    public record BridgeCell(int x, int z, int deckY, String drawnAs, int decked, int missing,
                             int foreign, int ungenerated, int holeX, int holeZ) {}

    public record BridgeRun(List<BridgeCell> cells, String entryFrom, int entryStep, String exitTo,
                            int exitStep, Map<String, Integer> foreignBlocks) {}

    /** Inspects the built decks of every bridge run within the given chunk radius. */
    public static List<BridgeRun> auditBridge(WorldGenLevel world, RoutePlanner.Plan plan,
                                              int centerX, int centerZ, int radiusChunks) {
        // Runs are unbroken stretches of BRIDGE-hinted cells. Cells outside the radius or in
        // chunks not yet loaded are skipped without ending a run.
        long[] cells = plan.cells();
        int[] ys = plan.cellYs();
        byte[] sections = plan.sections();
        int hw = halfWidth();
        int seaLevel = world.getLevel().getSeaLevel();
        ServerChunkCache chunks = world.getLevel().getChunkSource();
        List<BridgeRun> runs = new ArrayList<>();
        List<BridgeCell> current = new ArrayList<>();
        Map<String, Integer> runForeign = new TreeMap<>();
        // judged is shared across all runs, so a column covered by several cells is counted once
        // in the whole audit.
        Set<Long> judged = new HashSet<>();
        int runStart = -1;
        // The loop goes one index past the end, so that final pass closes any open run.
        for (int i = 0; i <= cells.length; i++) {
            boolean isBridge = i < cells.length && i < sections.length
                    && hintKind(sections[i]) == Kind.BRIDGE;
            if (!isBridge) {
                if (!current.isEmpty()) {
                    runs.add(closeRun(world, plan, runStart, i - 1, current, runForeign));
                    current = new ArrayList<>();
                    runForeign = new TreeMap<>();
                }
                runStart = -1;
                continue;
            }
            int x = RoutePlanner.unpackX(cells[i]);
            int z = RoutePlanner.unpackZ(cells[i]);
            if (Math.abs((x >> 4) - centerX) > radiusChunks || Math.abs((z >> 4) - centerZ) > radiusChunks
                    || !chunks.hasChunk(x >> 4, z >> 4)) continue;
            if (current.isEmpty()) runStart = i;
            int deckY = ys[i];
            Kind kind = classify(world, x, z, deckY, Gen2RoadStyle.groundTop(world, x, z), sections[i]);
            if (kind == Kind.BRIDGE && touchesOpenWater(sections, i)) deckY = seaLevel;
            current.add(auditBridgeCell(world, chunks, cells, i, x, z, deckY, kind, hw, judged, runForeign));
        }
        if (!current.isEmpty()) {
            runs.add(closeRun(world, plan, runStart, cells.length - 1, current, runForeign));
        }
        return runs;
    }

    /**
     * Each column in the cell's band is checked at the deck Y. Plank surfaces count as decked;
     * other solid blocks count as foreign and are tallied by name; air, replaceable or fluid
     * blocks count as missing, and the first one's position is kept as the hole.
     */
    private static BridgeCell auditBridgeCell(WorldGenLevel world, ServerChunkCache chunks, long[] cells,
                                              int i, int x, int z, int deckY, Kind kind, int hw,
                                              Set<Long> judged, Map<String, Integer> foreignBlocks) {
        double ux = trackX(cells, i);
        double uz = trackZ(cells, i);
        double px = -uz;
        double pz = ux;
        int decked = 0;
        int missing = 0;
        int foreign = 0;
        int ungenerated = 0;
        int holeX = 0;
        int holeZ = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dz = -hw - 1; dz <= hw + 1; dz++) {
            for (int dx = -hw - 1; dx <= hw + 1; dx++) {
                double perp = dx * px + dz * pz;
                double along = dx * ux + dz * uz;
                if (Math.abs(perp) > hw + BAND_EDGE) continue;
                if (Math.abs(along) > BRUSH_REACH) continue;
                int cx = x + dx;
                int cz = z + dz;
                if (!judged.add((long) cx << 32 | cz & 0xFFFFFFFFL)) continue;
                if (!chunks.hasChunk(cx >> 4, cz >> 4)) {
                    ungenerated++;
                    continue;
                }
                BlockState state = world.getBlockState(at.set(cx, deckY, cz));
                if (Gen2RoadStyle.isPlankSurface(state)) {
                    decked++;
                } else if (!state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty()) {
                    foreign++;
                    foreignBlocks.merge(blockName(state), 1, Integer::sum);
                } else {
                    if (missing == 0) {
                        holeX = cx;
                        holeZ = cz;
                    }
                    missing++;
                }
            }
        }
        return new BridgeCell(x, z, deckY, kind.name(), decked, missing, foreign, ungenerated, holeX, holeZ);
    }

    /**
     * Vanilla blocks are shown by path alone, and other blocks keep their namespace.
     */
    private static String blockName(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return "minecraft".equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    /**
     * Entry and exit give the section of the neighbouring cell, or "-" at a path end. The step is
     * the height jump in stand values, or -1 when either side is water or there is no neighbour.
     */
    private static BridgeRun closeRun(WorldGenLevel world, RoutePlanner.Plan plan, int firstIndex,
                                      int lastIndex, List<BridgeCell> cells,
                                      Map<String, Integer> foreignBlocks) {
        String entryFrom = "-";
        String exitTo = "-";
        int entryStep = -1;
        int exitStep = -1;
        if (firstIndex > 0) {
            Stand before = stand(world, plan, firstIndex - 1);
            Stand head = stand(world, plan, firstIndex);
            entryFrom = before.section();
            if (!before.water() && !head.water()) {
                entryStep = Math.abs(head.y() - before.y());
            }
        }
        if (lastIndex + 1 < plan.cells().length) {
            Stand tail = stand(world, plan, lastIndex);
            Stand after = stand(world, plan, lastIndex + 1);
            exitTo = after.section();
            if (!tail.water() && !after.water()) {
                exitStep = Math.abs(after.y() - tail.y());
            }
        }
        return new BridgeRun(List.copyOf(cells), entryFrom, entryStep, exitTo, exitStep,
                Map.copyOf(foreignBlocks));
    }

    /**
     * The two marker columns flanking path cell {@code i} as {x1, z1, x2, z2}, or null
     * when the cell carries no markers.
     */
    public static int[] aquaticMarkerColumns(long[] cells, int i) {
        // Only every fourth index carries markers; any other index, or one out of range, gives
        // null.
        if (i < 0 || i >= cells.length || i % AQUATIC_MARKER_SPACING != 0) return null;
        int x = RoutePlanner.unpackX(cells[i]);
        int z = RoutePlanner.unpackZ(cells[i]);
        int j = Math.min(cells.length - 1, i + 1);
        int k = Math.max(0, i - 1);
        double tx = RoutePlanner.unpackX(cells[j]) - RoutePlanner.unpackX(cells[k]);
        double tz = RoutePlanner.unpackZ(cells[j]) - RoutePlanner.unpackZ(cells[k]);
        double len = Math.hypot(tx, tz);
        if (len < 0.001) return null;
        double px = -tz / len;
        double pz = tx / len;
        // Example: route_water_width 7 gives a half-width of 3. If a side's noise adds 0.6, the
        // reach is 3.6, and on an east-bound cell at (100, 50) the minus side rounds to (100, 46).
        double waterHalf = Math.max(1.0, (Routes.cfg().route_water_width - 1) / 2.0);
        int[] out = new int[4];
        for (int side = -1, s = 0; side <= 1; side += 2, s++) {
            // Each side uses its own salt, 23 or 24, so the two markers sit at different distances
            // from the channel.
            double noise = Gen2RoadStyle.rand(x, z, side < 0 ? 23 : 24) * AQUATIC_MARKER_NOISE;
            double reach = waterHalf + noise;
            out[2 * s] = x + (int) Math.round(px * reach * side);
            out[2 * s + 1] = z + (int) Math.round(pz * reach * side);
        }
        return out;
    }

    /**
     * done is the slice's shared column set, so a marker column is used once per slice.
     */
    private static boolean drawAquaticMarkers(WorldGenLevel world, long[] cells, int i, int seaLevel,
                                              boolean lit, Set<Long> done) {
        int[] columns = aquaticMarkerColumns(cells, i);
        if (columns == null) return false;
        boolean placed = false;
        for (int s = 0; s < 2; s++) {
            int mx = columns[2 * s];
            int mz = columns[2 * s + 1];
            if (done.add((long) mx << 32 | mz & 0xFFFFFFFFL)
                    && Gen2RoadStyle.placeSurfaceMarker(world, mx, mz, seaLevel, null, lit)) {
                placed = true;
            }
        }
        return placed;
    }

    /**
     * && binds tighter than ||: true when the cell before or after is open water.
     */
    private static boolean touchesOpenWater(byte[] sections, int i) {
        return i > 0 && i - 1 < sections.length && hintKind(sections[i - 1]) == Kind.AQUATIC
                || i + 1 < sections.length && hintKind(sections[i + 1]) == Kind.AQUATIC;
    }

    /** Nearest cell within {@code reach} whose section is one of {@code targets}, or -1. */
    private static int nearestCell(byte[] sections, int i, int reach, Kind... targets) {
        // Distances grow outward from the cell. At equal distance the earlier target kind wins,
        // and within a kind the cell behind is checked before the one ahead.
        for (int d = 1; d <= reach; d++) {
            for (Kind target : targets) {
                if (i - d >= 0 && hintKind(sections[i - d]) == target) return i - d;
                if (i + d < sections.length && hintKind(sections[i + d]) == target)
                    return i + d;
            }
        }
        return -1;
    }

    private static int rampSurfaceY(RoutePlanner.Plan plan, int i, int groundY,
                                    int reach, Kind... targets) {
        return rampSurfaceY(plan, i, groundY, reach, 1, targets);
    }

    /**
     * Surface Y of a ramp toward the nearest target cell: it changes by at most one block
     * per {@code cellsPerBlock} cells from the target's Y and never rises above the ground.
     * Without a target within reach, the ground Y.
     */
    private static int rampSurfaceY(RoutePlanner.Plan plan, int i, int groundY,
                                    int reach, int cellsPerBlock, Kind... targets) {
        // Example: a cave cell at Y 60 five cells away gives rise 5. Ground 70 gives ceiling 65,
        // so the result is 65; ground 62 gives 62. Abutment example: a deck at 80 six cells away
        // with two cells per block gives rise 3. Ground 70 gives max(77, 70) = 77, so steep
        // approaches are filled up toward the deck.
        byte[] sections = plan.sections();
        int c = nearestCell(sections, i, reach, targets);
        if (c < 0) return groundY;
        int level = plan.cellYs()[c];
        int rise = Math.abs(i - c) / Math.max(1, cellsPerBlock);
        int ceiling = Math.min(groundY, level + rise);
        return Math.max(level - rise, ceiling);
    }

    /**
     * stairFacingAt tries these in order and takes the first match.
     */
    private static final Direction[] STEP_DIRS = {Direction.EAST, Direction.WEST,
            Direction.SOUTH, Direction.NORTH};

    /** Path cells on each side of a cell searched for a column's planned Y. */
    private static final int NEIGHBOUR_CELLS = 3;

    /**
     * plannedYAt returns this when no nearby cell's band covers the column.
     */
    private static final int OFF_ROAD = Integer.MIN_VALUE;
    /** Rounds of unsupported blocks removed after clearing a block. */
    private static final int ORPHAN_DEPTH = 3;
    /** Max deck height reached by bridge access stairs. */
    private static final int BRIDGE_STAIR_RISE = 4;

    /**
     * Planned road Y at column (x, z), interpolated along the nearest nearby path cell,
     * or {@link #OFF_ROAD} when the column lies outside the band.
     */
    private static int plannedYAt(long[] cells, int[] ys, boolean[] trimmed, int hw, int i, int x, int z) {
        // Looks only at cells within NEIGHBOUR_CELLS of i that are not trimmed. The cell nearest
        // sideways wins; the along offset breaks ties with a tiny weight.
        double bestDist = Double.MAX_VALUE;
        double bestY = 0.0;
        boolean found = false;
        int from = Math.max(0, i - NEIGHBOUR_CELLS);
        int to = Math.min(cells.length - 1, i + NEIGHBOUR_CELLS);
        for (int j = from; j <= to; j++) {
            if (trimmed[j]) continue;
            int dx = x - RoutePlanner.unpackX(cells[j]);
            int dz = z - RoutePlanner.unpackZ(cells[j]);
            double ux = trackX(cells, j);
            double uz = trackZ(cells, j);
            double perp = dx * -uz + dz * ux;
            double along = dx * ux + dz * uz;
            if (Math.abs(perp) > hw + BAND_EDGE) continue;
            if (Math.abs(along) > BRUSH_REACH) continue;
            // Y moves toward the next or previous cell according to the along offset. Example: Y
            // 64 with the next cell at 66 and along 0.5 gives 65. When that cell is missing or
            // trimmed, the cell's own Y is used.
            int next = along >= 0.0 ? j + 1 : j - 1;
            double y = ys[j];
            if (next >= 0 && next < ys.length && !trimmed[next]) {
                double t = Math.min(1.0, Math.abs(along));
                y = ys[j] + t * (ys[next] - ys[j]);
            }
            double dist = Math.abs(perp) + Math.abs(along) * 0.001;
            if (dist < bestDist) {
                bestDist = dist;
                bestY = y;
                found = true;
            }
        }
        return found ? (int) Math.round(bestY) : OFF_ROAD;
    }

    /** Facing of a stair at (x, z) when a neighbour is one block lower, otherwise null. */
    private static Direction stairFacingAt(long[] cells, int[] ys, boolean[] trimmed, int hw, int i,
                                           int x, int z, int y) {
        // A column becomes a stair when the neighbour in some direction is exactly one lower and
        // the opposite side is not lower. Example: Y 65 with east 64 and west 65 faces WEST
        // (uphill). A one-block hump with both sides lower stays flat.
        for (Direction dir : STEP_DIRS) {
            int down = plannedYAt(cells, ys, trimmed, hw, i, x + dir.getStepX(), z + dir.getStepZ());
            if (down != y - 1) continue;
            int up = plannedYAt(cells, ys, trimmed, hw, i, x - dir.getStepX(), z - dir.getStepZ());
            if (up == OFF_ROAD || up >= y) return dir.getOpposite();
        }
        return null;
    }

    /** Diagnostic lines describing the road step at (x, z). */
    public static List<String> explainStep(ServerLevel world, int x, int z) {
        List<String> out = new ArrayList<>();
        // Uses only cached edges and plans, so it never starts planning in the middle of a query.
        List<SettlementGraph.Edge> edges = RoadNetwork.cachedEdgesTouching(world, x >> 4, z >> 4);
        if (edges == null) {
            out.add("step: this chunk's edges are not cached yet \u2014 stand here a moment and retry");
            return out;
        }
        int hw = halfWidth();
        for (SettlementGraph.Edge edge : edges) {
            RoutePlanner.Plan plan = RoutePlanner.cachedPlan(world, edge);
            if (plan == null || plan.failed()) continue;
            long[] cells = plan.cells();
            int[] ys = plan.cellYs();
            // All false, so the stair rule here ignores settlement trimming.
            boolean[] trimmed = new boolean[cells.length];
            int best = -1;
            long bestDist = Long.MAX_VALUE;
            for (int i = 0; i < cells.length; i++) {
                long dx = (long) RoutePlanner.unpackX(cells[i]) - x;
                long dz = (long) RoutePlanner.unpackZ(cells[i]) - z;
                long dist = dx * dx + dz * dz;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
            // Only cells within hw + 2 blocks count. Squared distances are compared so no square
            // root is needed.
            long reach = (long) (hw + 2) * (hw + 2);
            if (best < 0 || bestDist > reach) continue;
            int planned = ys[best];
            int ground = Gen2RoadStyle.groundTop(world, x, z);
            int built = Math.max(ground - MAX_CUT, Math.min(planned, ground + MAX_FILL));
            Direction facing = stairFacingAt(cells, ys, trimmed, hw, best, x, z, planned);
            out.add(String.format("step @ %d,%d | edge %s-%s cell %d/%d | planned Y %d, ground %d, built %d%s | rule: %s",
                    x, z, edge.a(), edge.b(), best, cells.length, planned, ground, built,
                    built == planned ? "" : " CLAMPED",
                    facing == null ? "flat block" : "stair " + facing));
            for (Direction dir : STEP_DIRS) {
                int nx = x + dir.getStepX();
                int nz = z + dir.getStepZ();
                int np = plannedYAt(cells, ys, trimmed, hw, best, nx, nz);
                if (np == OFF_ROAD) {
                    out.add(String.format("   %-5s off-road", dir));
                } else {
                    int ng = Gen2RoadStyle.groundTop(world, nx, nz);
                    int nb = Math.max(ng - MAX_CUT, Math.min(np, ng + MAX_FILL));
                    out.add(String.format("   %-5s planned %d, ground %d, built %d%s%s", dir,
                            np, ng, nb,
                            nb == np ? "" : " CLAMPED",
                            nb == built ? "" : nb < built ? "  <-- LOWER than here" : "  <-- HIGHER than here"));
                }
            }
            BlockPos here = new BlockPos(x, built, z);
            out.add("   block actually at the built Y: "
                    + BuiltInRegistries.BLOCK.getKey(world.getBlockState(here).getBlock()));
        }
        // Nothing was reported, so the summary says why: how many plans exist, how many are still
        // cold (warming is requested for those), and how far away the nearest cell is.
        if (out.isEmpty()) {
            int planned = 0;
            int cold = 0;
            long nearest = Long.MAX_VALUE;
            for (SettlementGraph.Edge edge : edges) {
                RoutePlanner.Plan plan = RoutePlanner.cachedPlan(world, edge);
                if (plan == null) {
                    cold++;
                    RoutePlanner.warm(world, edge);
                    continue;
                }
                if (plan.failed()) continue;
                planned++;
                for (long cell : plan.cells()) {
                    long dx = (long) RoutePlanner.unpackX(cell) - x;
                    long dz = (long) RoutePlanner.unpackZ(cell) - z;
                    nearest = Math.min(nearest, dx * dx + dz * dz);
                }
            }
            out.add(String.format("step: no road cell within %d blocks of %d, %d | %d edge(s) touch this chunk: %d planned, %d still cold%s | nearest cell %s",
                    hw + 2, x, z, edges.size(), planned, cold,
                    cold > 0 ? " (warming \u2014 run it again in a moment)" : "",
                    nearest == Long.MAX_VALUE ? "n/a" : Math.round(Math.sqrt(nearest)) + " blocks away"));
        }
        int top = Gen2RoadStyle.groundTop(world, x, z);
        StringBuilder column = new StringBuilder("   column: ");
        // Dumps five blocks from two above to two below the ground top, whether or not a road was
        // found.
        for (int y = top + 2; y >= top - 2; y--) {
            column.append('y').append(y).append('=')
                    .append(BuiltInRegistries.BLOCK.getKey(world.getBlockState(new BlockPos(x, y, z)).getBlock())
                            .getPath()).append(' ');
        }
        out.add(column.toString());
        return out;
    }

    /**
     * Without a stair facing, the surface is laid as a full block.
     */
    private static BlockState stairState(Block surface, Direction stairFacing) {
        return stairFacing == null ? surface.defaultBlockState() : Gen2RoadStyle.stairFor(surface, stairFacing);
    }

    /**
     * Looks three cells each way to smooth out zigzags. Ties go to the X axis, so a perfect
     * diagonal counts as east or west travel.
     */
    private static Direction travelFacing(long[] cells, int i) {
        int j = Math.min(cells.length - 1, i + FACING_WINDOW);
        int k = Math.max(0, i - FACING_WINDOW);
        int dx = RoutePlanner.unpackX(cells[j]) - RoutePlanner.unpackX(cells[k]);
        int dz = RoutePlanner.unpackZ(cells[j]) - RoutePlanner.unpackZ(cells[k]);
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Draws one column of the given kind, once per column and only inside this chunk. */
    private static boolean drawColumn(WorldGenLevel world, Kind kind, boolean carvedCave, RoadDeco deco,
                                      int x, int z, int bedY, int portalY, Direction stairFacing,
                                      Direction facing, List<BlockPos> stairs, boolean railSide,
                                      boolean edgeAnchor, boolean centerCol, boolean frameRow,
                                      boolean pillarRow, boolean seaLanternRow, boolean caveLanternRow,
                                      boolean roadLampRow, int chunkX, int chunkZ, Set<Long> done) {
        // Brushes reach into neighbouring chunks, so columns outside this chunk are dropped here;
        // done stops a second draw of the same column.
        if (x >> 4 != chunkX || z >> 4 != chunkZ) return false;
        if (!done.add((long) x << 32 | z & 0xFFFFFFFFL)) return false;
        return switch (kind) {
            // A road lamp needs both a lamp row and a rail anchor; a bridge pillar needs both a
            // pillar row and a rail anchor.
            case ROAD, PORTAL, ABUTMENT -> drawRoadColumn(world, x, z, bedY, portalY, stairFacing,
                    facing, stairs, railSide, roadLampRow && edgeAnchor, deco);
            case CAVE -> drawCaveColumn(world, carvedCave, x, z, bedY, stairFacing, facing, stairs,
                    railSide, edgeAnchor, centerCol, frameRow, caveLanternRow, chunkX, chunkZ);
            case BRIDGE -> drawBridgeColumn(world, x, z, bedY, stairFacing, facing, stairs, railSide,
                    pillarRow && edgeAnchor);
            // Open water gets no column; its markers are placed by drawAquaticMarkers.
            case AQUATIC -> false;
            case SUBAQUATIC -> {
                int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                // A sea lantern goes only in the centre column on sea-lantern rows.
                Gen2RoadStyle.paveChannel(world, x, z, top, centerCol && seaLanternRow, null);
                yield true;
            }
        };
    }

    private static boolean drawRoadColumn(WorldGenLevel world, int x, int z, int bedY, int portalY,
                                          Direction stairFacing, Direction facing, List<BlockPos> stairs,
                                          boolean railSide, boolean lampHere, RoadDeco deco) {
        // A ground top below the heightmap top means something stands on the ground, which is
        // treated as a canopy.
        int rawTop = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int realTop = Gen2RoadStyle.groundTop(world, x, z);
        boolean canopyOnColumn = realTop < rawTop;
        BlockPos topPos = new BlockPos(x, realTop, z);
        BlockState topState = world.getBlockState(topPos);
        // Build and ice columns are left untouched and report nothing drawn.
        if (Gen2RoadStyle.isBuild(world, topPos, topState)) return false;
        if (Gen2RoadStyle.isIce(topState)) return false;
        int surfaceTop = portalY != NO_PORTAL ? portalY
                : Math.max(realTop - MAX_CUT, Math.min(bedY, realTop + MAX_FILL));
        if (!topState.getFluidState().isEmpty()) {
            // Over fluid, only a single deck block is laid, and only when the surface is above the
            // water.
            return deckOverWater(world, x, z, surfaceTop, realTop, stairFacing, stairs);
        }
        Holder<Biome> fillBiome = world.getBiome(new BlockPos(x, surfaceTop, z));
        Block filler = Gen2RoadStyle.fillerAt(fillBiome);
        // Fills the gap up to a raised surface. Stopping at a build block leaves any fill already
        // placed.
        for (int y = realTop + 1; y < surfaceTop; y++) {
            BlockPos p = new BlockPos(x, y, z);
            if (Gen2RoadStyle.isBuild(world, p, world.getBlockState(p))) return false;
            world.setBlock(p, filler.defaultBlockState(), 2);
        }
        BlockPos surfacePos = new BlockPos(x, surfaceTop, z);
        // Under a canopy, clear up through the foliage (bounded).
        int clearTop = canopyOnColumn
                ? Math.min(surfaceTop + MAX_TREE_CLEAR, Math.max(rawTop + CROWN_MARGIN, surfaceTop + CLEAR_ABOVE))
                : surfaceTop + CLEAR_ABOVE;
        // A cut below ground clears at least to the heightmap top, so the cutting is open to the
        // sky.
        if (surfaceTop < realTop) {
            clearTop = Math.max(clearTop, rawTop);
        }
        for (int y = surfaceTop + 1; y <= clearTop; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = world.getBlockState(p);
            if (s.isAir()) continue;
            // Meeting fluid overhead hands the column to paveChannel and stops clearing.
            if (!s.getFluidState().isEmpty()) {
                Gen2RoadStyle.paveChannel(world, x, z, surfaceTop, false, null);
                return true;
            }
            if (Gen2RoadStyle.isBuild(world, p, s)) return false;
            world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            dropOrphans(world, p);
        }
        // The three blocks just above the cleared zone lose fragile decorations.
        for (int y = clearTop + 1; y <= clearTop + 3; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = world.getBlockState(p);
            if (!s.isAir() && s.getFluidState().isEmpty() && Gen2RoadStyle.isFragileDecoration(s)) {
                world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        // Ground of polished andesite or stone bricks keeps its own block: no surface, stair or
        // rail is laid there.
        if (topState.is(Blocks.POLISHED_ANDESITE) || topState.is(Blocks.STONE_BRICKS)) return true;
        Block surface = Gen2RoadStyle.surfaceAt(fillBiome, x, z);
        BlockState laid = stairState(surface, stairFacing);
        world.setBlock(surfacePos, laid, 2);
        if (Gen2RoadStyle.isStair(laid)) {
            stairs.add(surfacePos);
        }
        if (railSide) {
            decorateRoadEdge(world, x, surfaceTop, z, facing, lampHere, deco);
        }
        return true;
    }

    private static boolean deckOverWater(WorldGenLevel world, int x, int z, int surfaceTop, int waterTop,
                                         Direction stairFacing, List<BlockPos> stairs) {
        // A deck level with or below the water top is not laid.
        if (surfaceTop <= waterTop) return false;
        BlockPos deck = new BlockPos(x, surfaceTop, z);
        BlockState there = world.getBlockState(deck);
        if (Gen2RoadStyle.isBuild(world, deck, there)) return false;
        BlockState laid = stairState(deckSurface(world, x, surfaceTop, z), stairFacing);
        world.setBlock(deck, laid, 2);
        if (Gen2RoadStyle.isStair(laid)) {
            stairs.add(deck);
        }
        return true;
    }

    /** Handrail where the road edge drops off, and a lamp post on lamp rows. */
    private static void decorateRoadEdge(WorldGenLevel world, int x, int surfaceTop, int z, Direction facing,
                                         boolean lampHere, RoadDeco deco) {
        // Stairs and columns with something already above them get no rail or lamp.
        if (Gen2RoadStyle.isStair(world.getBlockState(new BlockPos(x, surfaceTop, z)))) return;
        BlockPos above = new BlockPos(x, surfaceTop + 1, z);
        if (!world.getBlockState(above).isAir()) return;
        boolean xTravel = facing.getAxis() == Direction.Axis.X;
        boolean lamp = deco.lit() && lampHere;
        // Samples the two sides perpendicular to travel. Example: a surface at 70 with sides at 69
        // and 66 has a drop of 4, at least HANDRAIL_DROP, so it gets a rail.
        int sideAy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                xTravel ? x : x + 1, xTravel ? z + 1 : z) - 1;
        int sideBy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                xTravel ? x : x - 1, xTravel ? z - 1 : z) - 1;
        boolean drop = surfaceTop - Math.min(sideAy, sideBy) >= HANDRAIL_DROP;
        if (drop) {
            world.setBlock(above, Gen2RoadStyle.railFence(deco.railFence(), xTravel), 2);
            if (lamp && world.getBlockState(above.above()).isAir()) {
                world.setBlock(above.above(), deco.lampCap().defaultBlockState(), 2);
            }
        } else if (lamp) {
            world.setBlock(above, deco.railFence().defaultBlockState(), 2);
            if (world.getBlockState(above.above()).isAir()) {
                world.setBlock(above.above(), deco.lampCap().defaultBlockState(), 2);
            }
        }
    }

    /** Removes blocks near {@code removed}, in the same chunk, that can no longer survive. */
    private static void dropOrphans(WorldGenLevel world, BlockPos removed) {
        // Breadth-first for up to ORPHAN_DEPTH rounds in all six directions. Only blocks actually
        // removed spread further, and it never leaves the chunk of the first removed block.
        ArrayDeque<BlockPos> front = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        front.add(removed);
        seen.add(removed.asLong());
        for (int depth = 0; depth < ORPHAN_DEPTH && !front.isEmpty(); depth++) {
            for (int n = front.size(); n > 0; n--) {
                BlockPos from = front.poll();
                for (Direction side : Direction.values()) {
                    BlockPos p = from.relative(side);
                    if (p.getX() >> 4 != removed.getX() >> 4 || p.getZ() >> 4 != removed.getZ() >> 4) continue;
                    if (!seen.add(p.asLong())) continue;
                    BlockState s = world.getBlockState(p);
                    if (!s.isAir() && s.getFluidState().isEmpty() && !Gen2RoadStyle.isBuild(world, p, s)
                            && !s.canSurvive(world, p)) {
                        world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        front.add(p);
                    }
                }
            }
        }
    }

    private static boolean drawCaveColumn(WorldGenLevel world, boolean carved, int x, int z, int bedY,
                                          Direction stairFacing, Direction facing, List<BlockPos> stairs,
                                          boolean railSide, boolean edgeAnchor, boolean centerCol,
                                          boolean frameRow, boolean caveLanternRow, int chunkX, int chunkZ) {
        int rawTop = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int ground = Gen2RoadStyle.groundTop(world, x, z);
        int clear = tunnelHeight();
        // Near the surface the tunnel opens up to the sky.
        boolean mouth = ground <= bedY + clear + 2;
        int clearTo = mouth ? Math.max(bedY + clear, rawTop) : bedY + clear;
        for (int y = bedY + 1; y <= clearTo; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = world.getBlockState(p);
            if (Gen2RoadStyle.isBuild(world, p, s)) return false;
            // Fluid inside the bore becomes stone. Bored air blocks then have fluid next to them
            // sealed off.
            if (!s.getFluidState().isEmpty()) {
                world.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
            } else {
                if (!s.isAir()) {
                    world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
                sealAdjacentFluid(world, p, chunkX, chunkZ);
            }
        }
        // Inside the hill, the block over the clearance is made solid (planks when carved, stone
        // otherwise) when it is air, replaceable or fluid.
        if (!mouth) {
            BlockPos roof = new BlockPos(x, bedY + clear + 1, z);
            BlockState roofState = world.getBlockState(roof);
            if (roofState.isAir() || roofState.canBeReplaced() || !roofState.getFluidState().isEmpty()) {
                world.setBlock(roof, (carved ? Blocks.OAK_PLANKS : Blocks.STONE).defaultBlockState(), 2);
            }
        }
        Holder<Biome> biome = world.getBiome(new BlockPos(x, bedY, z));
        Block surface = Gen2RoadStyle.surfaceAt(biome, x, z);
        BlockPos bed = new BlockPos(x, bedY, z);
        BlockState bedState = stairState(surface, stairFacing);
        world.setBlock(bed, bedState, 2);
        boolean bedIsStair = Gen2RoadStyle.isStair(bedState);
        if (bedIsStair) {
            stairs.add(bed);
        }
        // Air or a replaceable block under the bed is filled with stone so the bed has support.
        BlockPos under = bed.below();
        BlockState underState = world.getBlockState(under);
        if (underState.isAir() || underState.canBeReplaced()) {
            world.setBlock(under, Blocks.STONE.defaultBlockState(), 2);
        }
        // Timber frames in carved tunnels.
        if (carved && frameRow && edgeAnchor && !bedIsStair) {
            for (int h = 1; h <= clear - 1; h++) {
                world.setBlock(new BlockPos(x, bedY + h, z), Blocks.OAK_FENCE.defaultBlockState(), 2);
            }
            world.setBlock(new BlockPos(x, bedY + clear, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
        }
        // A hanging lantern is set in the top clearance block of the centre column, and only under
        // a sturdy ceiling.
        if (carved && frameRow && centerCol) {
            BlockPos lantern = new BlockPos(x, bedY + clear, z);
            BlockPos ceiling = lantern.above();
            if (world.getBlockState(ceiling).isFaceSturdy(world, ceiling, Direction.DOWN)) {
                world.setBlock(lantern,
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), 2);
            }
        }
        // Stone tunnels use floor lanterns on rail anchors at cave-lantern spacing.
        if (!carved && caveLanternRow && edgeAnchor && !bedIsStair) {
            BlockPos lantern = new BlockPos(x, bedY + 1, z);
            if (world.getBlockState(lantern).isAir()) {
                world.setBlock(lantern, Blocks.LANTERN.defaultBlockState(), 2);
            }
        }
        // Inside the hill, air, replaceable or fluid blocks on the rail side become wall blocks of
        // the tunnel's material.
        if (!mouth && railSide) {
            Block wall = carved ? Blocks.OAK_PLANKS : Blocks.STONE;
            for (int y = bedY + 1; y <= bedY + clear; y++) {
                BlockPos w = new BlockPos(x, y, z);
                BlockState ws = world.getBlockState(w);
                if (ws.isAir() || ws.canBeReplaced() || !ws.getFluidState().isEmpty()) {
                    world.setBlock(w, wall.defaultBlockState(), 2);
                }
            }
        }
        return true;
    }

    private static boolean hasSettlementReference(WorldGenLevel world, ServerLevel server, int chunkX, int chunkZ) {
        try {
            // True when the chunk holds a non-empty reference to any structure that
            // SettlementScanner accepts. A failed lookup gives false.
            ChunkAccess chunk = world.getChunk(chunkX, chunkZ);
            for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
                if (!entry.getValue().isEmpty()
                        && SettlementScanner.isSettlementStructure(server, entry.getKey())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Replaces fluid next to a bored block (within this chunk) with stone. */
    private static void sealAdjacentFluid(WorldGenLevel world, BlockPos bored, int chunkX, int chunkZ) {
        // The four sides and the block above are sealed; the block below is not, and neighbours
        // outside the chunk are left alone.
        BlockPos[] neighbours = {bored.north(), bored.south(), bored.east(), bored.west(), bored.above()};
        for (BlockPos n : neighbours) {
            if (n.getX() >> 4 == chunkX && n.getZ() >> 4 == chunkZ
                    && !world.getBlockState(n).getFluidState().isEmpty()) {
                world.setBlock(n, Blocks.STONE.defaultBlockState(), 2);
            }
        }
    }

    /** Stairs from the ground up to a low bridge deck. */
    private static boolean bridgeAccessStairs(WorldGenLevel world, int x, int z, int deckY, Direction facing) {
        // rise is the gap between the first solid block under the deck and the deck itself. Only
        // gaps of 2 to 4 get stairs, in the deck's wood and facing the travel direction. The run
        // stops at a build block, fluid or solid block and returns whether any stair was placed.
        int ground = firstSolidAtOrBelow(world, x, z, deckY - 1);
        int rise = deckY - ground;
        if (rise < 2 || rise > BRIDGE_STAIR_RISE) return false;
        Block surface = deckSurface(world, x, deckY, z);
        boolean placed = false;
        for (int step = 0; step < rise; step++) {
            BlockPos at = new BlockPos(x, ground + step, z);
            BlockState here = world.getBlockState(at);
            if (Gen2RoadStyle.isBuild(world, at, here) || !here.getFluidState().isEmpty()) return placed;
            if (!here.isAir() && !here.canBeReplaced()) return placed;
            world.setBlock(at, Gen2RoadStyle.stairFor(surface, facing), 2);
            placed = true;
        }
        return placed;
    }

    private static boolean drawBridgeColumn(WorldGenLevel world, int x, int z, int bedY, Direction stairFacing,
                                            Direction facing, List<BlockPos> stairs, boolean railSide,
                                            boolean pillarRow) {
        // Four blocks above the deck are cleared of solid blocks. Fluid is left in place, and a
        // build block cancels the whole column.
        for (int y = bedY + 1; y <= bedY + 4; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = world.getBlockState(p);
            if (s.isAir()) continue;
            if (Gen2RoadStyle.isBuild(world, p, s)) return false;
            if (s.getFluidState().isEmpty()) {
                world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        BlockPos deck = new BlockPos(x, bedY, z);
        BlockState deckState = stairState(deckSurface(world, x, bedY, z), stairFacing);
        world.setBlock(deck, deckState, 2);
        boolean deckIsStair = Gen2RoadStyle.isStair(deckState);
        if (deckIsStair) {
            stairs.add(deck);
        }
        // Stair decks get no rail. On pillar rows, the rail post also carries a lantern.
        if (railSide && !deckIsStair) {
            BlockPos rail = new BlockPos(x, bedY + 1, z);
            BlockState railState = world.getBlockState(rail);
            if (railState.isAir() || railState.canBeReplaced()) {
                world.setBlock(rail, Gen2RoadStyle.railFence(Blocks.OAK_FENCE,
                        facing.getAxis() == Direction.Axis.X), 2);
                if (pillarRow) {
                    BlockPos lamp = rail.above();
                    if (world.getBlockState(lamp).isAir()) {
                        world.setBlock(lamp, Blocks.LANTERN.defaultBlockState(), 2);
                    }
                }
            }
        }
        // Rail anchors on pillar rows get access stairs, then a fence pillar down to the first
        // solid block, at most MAX_PILLAR long.
        if (railSide && pillarRow) {
            bridgeAccessStairs(world, x, z, bedY, facing);
            // Fence pillar down to the first solid block.
            for (int y = bedY - 1; y >= bedY - MAX_PILLAR && y > world.getMinBuildHeight(); y--) {
                BlockPos p = new BlockPos(x, y, z);
                BlockState s = world.getBlockState(p);
                if (!s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()) break;
                world.setBlock(p, Blocks.OAK_FENCE.defaultBlockState(), 2);
            }
        }
        return true;
    }
}
