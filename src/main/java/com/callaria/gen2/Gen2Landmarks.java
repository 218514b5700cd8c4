/*
 * Stamps roadside features into the chunk being generated, using the routes that RoutePlanner.plan
 * lays between settlement graph nodes. These features are paved crossings where two unrelated
 * routes meet, underground chambers and direction signs at fork nodes, spaced route signs plus one
 * sign toward a chosen landmark, graded approach paths from route tips into town streets with a
 * welcome board, and rest stops. A plan stores packed x/z cells alongside a parallel cellYs array
 * of road-bed heights. Most features compute one anchor position and act only when it falls inside
 * the current chunk, so a single chunk stamps each one. Per-site choices such as which side of the
 * road comes from Gen2RoadStyle.rand keyed on block position and a per-feature salt.
 */
package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.compat.PicnicCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class Gen2Landmarks {
    /**
     * Radius in blocks of the paved junction disc; the band between radius-0.5 and radius+0.5 is
     * paved as a brick ring.
     */
    private static final int JUNCTION_RADIUS = 4;
    /**
     * Largest height difference between two routes at their shared cell that still gets a
     * junction; larger gaps get none.
     */
    private static final int OVERPASS_GAP = 4;

    /**
     * Route cells between rest stops; the first sits at half this spacing, so stops land at cells
     * 225, 675, 1125 and so on.
     */
    private static final int REST_STOP_SPACING = 450;
    /**
     * Sideways distance in blocks from the road cell to the rest stop centre.
     */
    private static final int REST_STOP_OFFSET = 6;
    /**
     * Drawn uniformly by index, so the repeated bread and torch entries make each of them twice as
     * likely as the single entries (2 in 12).
     */
    private static final Item[] SUPPLIES = {
            Items.BREAD, Items.BREAD, Items.TORCH, Items.TORCH, Items.COAL,
            Items.STICK, Items.STRING, Items.LEATHER, Items.COOKED_BEEF,
            Items.IRON_INGOT, Items.EMERALD, Items.GOLDEN_APPLE
    };
    /**
     * Probability, against Gen2RoadStyle.rand with salt 61, that a rest stop also gets a supply
     * chest.
     */
    private static final double REST_STOP_CHEST_CHANCE = 0.08;
    /**
     * Probability of a picnic-table rest stop; it applies only when PicnicCompat.present() is
     * true.
     */
    private static final double REST_STOP_PICNIC_CHANCE = 0.35;

    /**
     * Chunk radius around a fork node that is reported to Gen2Map as road; 1 gives a 3x3 block of
     * chunks.
     */
    private static final int FORK_HUB_CHUNKS = 1;
    /**
     * Lower bound on the chamber radius; forkCarveRadius widens it to fit the tunnel.
     */
    private static final int FORK_CARVE_RADIUS = 5;
    /**
     * A chamber is carved only if the ground at the node is at least this many blocks above the
     * junction bed.
     */
    private static final int FORK_BURIED_BY = 5;
    /**
     * Distance in blocks from the fork node, toward each route's far end, where that route's
     * signpost stands.
     */
    private static final int FORK_SIGN_OFFSET = 4;

    /**
     * Half-width of the plank deck built when a fork sits over water; 2 gives a 5x5 deck.
     */
    private static final int FORK_DECK_RADIUS = 2;

    /**
     * Cells between periodic mid-route signs.
     */
    private static final int ROUTE_SIGN_SPACING = 110;
    /**
     * Used both as the sideways offset of a sign from the road and as the number of cells looked
     * ahead and behind to estimate road direction.
     */
    private static final int ROUTE_SIGN_OFFSET = 4;
    /**
     * How many cells in from each route end the two mouth signs sit.
     */
    private static final int MOUTH_SIGN_INSET = 6;
    /**
     * Index of the first periodic sign, and the least number of cells any periodic sign must keep
     * from either mouth sign.
     */
    private static final int MOUTH_SIGN_CLEARANCE = 55;
    /**
     * Furthest a route cell may be from the landmark for a landmark sign (48 blocks, compared
     * squared as 2304).
     */
    private static final int LANDMARK_SIGN_RANGE = 48;
    /**
     * Largest gap between natural ground and the planned path height that a dock path may regrade;
     * it is also the depth of the dirt fill under a graded column.
     */
    private static final int MAX_DOCK_REGRADE = 6;
    /**
     * Sideways distance of the welcome board from the route tip.
     */
    private static final int WELCOME_OFFSET = 2;
    /**
     * Search radius for an unconnected jigsaw end; candidates must be strictly closer than 160
     * blocks (squared distance below 25600).
     */
    private static final int OPEN_END_REACH = 160;
    /**
     * Gap in blocks within which two street bounding boxes count as joined.
     */
    private static final int STREET_JOIN_GAP = 2;

    private Gen2Landmarks() {}

    // Paves a junction where two unrelated routes cross at roughly the same height.
    public static boolean junctions(WorldGenLevel world, ServerLevel server,
                                    List<SettlementGraph.Edge> edges, int chunkX, int chunkZ) {
        // A crossing needs at least two routes.
        if (edges.size() < 2) return false;
        boolean placed = false;
        // Each unordered pair is visited once because b starts after a.
        for (int a = 0; a < edges.size(); a++) {
            RoutePlanner.Plan planA = RoutePlanner.plan(server, edges.get(a));
            if (planA.failed()) continue;
            // Maps each cell of route A to its bed height for constant-time lookup; if a cell
            // repeats, its later height wins.
            Map<Long, Integer> cellsA = new HashMap<>(planA.cells().length * 2);
            for (int i = 0; i < planA.cells().length; i++) {
                cellsA.put(planA.cells()[i], planA.cellYs()[i]);
            }
            for (int b = a + 1; b < edges.size(); b++) {
                // Routes that share a settlement node meet at that node, so no crossing junction
                // is made for them.
                if (sharesEndpoint(edges.get(a), edges.get(b))) continue;
                RoutePlanner.Plan planB = RoutePlanner.plan(server, edges.get(b));
                if (planB.failed()) continue;
                // The smallest packed cell among the shared cells becomes the crossing point.
                // Every chunk that evaluates this pair therefore picks the same single point, even
                // when the routes share several cells. Each pair gets at most one junction.
                long canonical = Long.MAX_VALUE;
                int yA = 0;
                int yB = 0;
                for (int i = 0; i < planB.cells().length; i++) {
                    long cell = planB.cells()[i];
                    Integer y = cellsA.get(cell);
                    if (y == null || cell >= canonical) continue;
                    canonical = cell;
                    yA = y;
                    yB = planB.cellYs()[i];
                }
                // No shared cell means the routes never cross.
                if (canonical == Long.MAX_VALUE) continue;
                // For example, bed heights 64 and 69 differ by 5, which exceeds 4, so no junction
                // is paved.
                if (Math.abs(yA - yB) > OVERPASS_GAP) continue;
                int cx = RoutePlanner.unpackX(canonical);
                int cz = RoutePlanner.unpackZ(canonical);
                // Only the chunk that contains the crossing cell stamps it.
                if ((cx >> 4) != chunkX || (cz >> 4) != chunkZ) continue;
                // Paves at the lower of the two bed heights.
                placed |= stampJunction(world, server, cx, cz, Math.min(yA, yB), edges.get(a), edges.get(b));
            }
        }
        return placed;
    }

    /**
     * Nodes are compared with equals across all four pairings of the two edges' ends.
     */
    private static boolean sharesEndpoint(SettlementGraph.Edge a, SettlementGraph.Edge b) {
        return a.a().equals(b.a()) || a.a().equals(b.b()) || a.b().equals(b.a()) || a.b().equals(b.b());
    }

    /**
     * Handles settlement nodes that lie in this chunk and have two or more routes: it marks the
     * surrounding chunks as road, then carves a chamber and places direction signs.
     */
    public static boolean forkHub(WorldGenLevel world, ServerLevel server,
                                  List<SettlementGraph.Edge> edges, int chunkX, int chunkZ) {
        // Gathers the edge ends that lie inside this chunk; the set keeps a node shared by several
        // edges from being processed twice.
        Set<SettlementGraph.Node> anchored = new HashSet<>();
        for (SettlementGraph.Edge e : edges) {
            if ((e.a().x() >> 4) == chunkX && (e.a().z() >> 4) == chunkZ) anchored.add(e.a());
            if ((e.b().x() >> 4) == chunkX && (e.b().z() >> 4) == chunkZ) anchored.add(e.b());
        }
        boolean placed = false;
        for (SettlementGraph.Node node : anchored) {
            List<SettlementGraph.Edge> incident = new ArrayList<>();
            // Incident edges come from RoadNetwork.edgesTouching for the node's chunk, so the
            // count includes routes beyond those passed in.
            for (SettlementGraph.Edge e : RoadNetwork.edgesTouching(server, node.x() >> 4, node.z() >> 4)) {
                if (e.a().equals(node) || e.b().equals(node)) incident.add(e);
            }
            // A node with one route is a plain end, not a fork.
            if (incident.size() < 2) continue;
            for (int dz = -FORK_HUB_CHUNKS; dz <= FORK_HUB_CHUNKS; dz++)
                for (int dx = -FORK_HUB_CHUNKS; dx <= FORK_HUB_CHUNKS; dx++)
                    Gen2Map.report((node.x() >> 4) + dx, (node.z() >> 4) + dz, Gen2Map.KIND_ROAD);
            // Both steps run whatever the other returns; placed is true if either wrote.
            placed |= carveForkChamber(world, server, node, incident, chunkX, chunkZ);
            placed |= stampForkSigns(world, server, node, incident, chunkX, chunkZ);
        }
        return placed;
    }

    /**
     * For example, a tunnel half-width of 5 gives max(5, 6) = 6.
     */
    private static int forkCarveRadius() {
        return Math.max(FORK_CARVE_RADIUS, Gen2RoadFeature.tunnelHalfWidth() + 1);
    }

    /**
     * Carves a round chamber at a buried fork node, tunnel height tall, with a biome-surface floor
     * and a stone roof. It applies only to fork nodes at least FORK_BURIED_BY below the ground
     * surface.
     */
    private static boolean carveForkChamber(WorldGenLevel world, ServerLevel server,
                                            SettlementGraph.Node node, List<SettlementGraph.Edge> incident,
                                            int chunkX, int chunkZ) {
        if (!node.isFork()) return false;
        // The bed is the lowest endpoint height among the incident routes; MIN_VALUE means no
        // usable plan.
        int bedY = junctionBedY(server, node, incident);
        if (bedY == Integer.MIN_VALUE) return false;
        if (Gen2RoadStyle.groundTop(world, node.x(), node.z()) < bedY + FORK_BURIED_BY) return false;

        boolean carved = false;
        int clear = Gen2RoadFeature.tunnelHeight();
        int radius = forkCarveRadius();
        int r2 = radius * radius;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // Keeps a disc: with radius 6, (6,0) is kept but (5,4), whose squared distance is
                // 41 against 36, is not.
                if (dx * dx + dz * dz > r2) continue;
                int x = node.x() + dx;
                int z = node.z() + dz;
                // Columns outside the writable window around this chunk are skipped.
                if (!inWindow(x, z, chunkX, chunkZ)) continue;

                boolean blocked = false;
                // A column holding a building block is skipped whole, so it is looked over before
                // anything is carved, and the floor and roof of that column are left untouched too.
                for (int y = bedY + 1; y <= bedY + clear && !blocked; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    blocked = Gen2RoadStyle.isBuild(world, p, world.getBlockState(p));
                }
                if (blocked) continue;
                for (int y = bedY + 1; y <= bedY + clear; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = world.getBlockState(p);
                    // Liquid in the headroom becomes stone rather than air, so no liquid is left
                    // inside the chamber.
                    if (!s.getFluidState().isEmpty()) {
                        world.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
                        carved = true;
                    } else if (!s.isAir()) {
                        world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        carved = true;
                    }
                }

                // The floor is replaced with the biome's road surface unless it is part of a
                // building.
                BlockPos bed = new BlockPos(x, bedY, z);
                BlockState bs = world.getBlockState(bed);
                if (!Gen2RoadStyle.isBuild(world, bed, bs)) {
                    Holder<Biome> biome = noiseBiome(world, x, bedY, z);
                    world.setBlock(bed, Gen2RoadStyle.surfaceAt(biome, x, z).defaultBlockState(), 2);
                    BlockPos under = bed.below();
                    BlockState us = world.getBlockState(under);
                    // A floor block over air, a replaceable block or liquid gets stone beneath it.
                    if (us.isAir() || us.canBeReplaced() || !us.getFluidState().isEmpty()) {
                        world.setBlock(under, Blocks.STONE.defaultBlockState(), 2);
                    }
                    carved = true;
                }
                // The cell just above the headroom is sealed with stone when it is open or liquid,
                // so the chamber has a ceiling.
                BlockPos roof = new BlockPos(x, bedY + clear + 1, z);
                BlockState rs = world.getBlockState(roof);
                if (rs.isAir() || rs.canBeReplaced() || !rs.getFluidState().isEmpty()) {
                    world.setBlock(roof, Blocks.STONE.defaultBlockState(), 2);
                    carved = true;
                }
            }
        }
        return carved;
    }

    /**
     * Returns the lowest bed height at this node over all incident routes. It uses the first cell
     * when the node is the edge's a end, otherwise the last; for example, ends at 70 and 66 give
     * 66.
     */
    private static int junctionBedY(ServerLevel server, SettlementGraph.Node node,
                                    List<SettlementGraph.Edge> incident) {
        int bed = Integer.MAX_VALUE;
        for (SettlementGraph.Edge e : incident) {
            RoutePlanner.Plan plan = RoutePlanner.plan(server, e);
            if (plan.failed() || plan.cellYs().length == 0) continue;
            int[] ys = plan.cellYs();
            bed = Math.min(bed, e.a().equals(node) ? ys[0] : ys[ys.length - 1]);
        }
        // MIN_VALUE tells callers that no route had a usable plan.
        return bed == Integer.MAX_VALUE ? Integer.MIN_VALUE : bed;
    }

    /**
     * Places one signpost per incident route, FORK_SIGN_OFFSET blocks from the node toward that
     * route's far end.
     */
    private static boolean stampForkSigns(WorldGenLevel world, ServerLevel server,
                                          SettlementGraph.Node node, List<SettlementGraph.Edge> incident,
                                          int chunkX, int chunkZ) {
        // MIN_VALUE means there is nothing to stand on, so no signs are placed.
        int y = forkFooting(world, node.x(), node.z(), chunkX, chunkZ);
        if (y == Integer.MIN_VALUE) return false;
        boolean placed = false;
        Set<Long> taken = new HashSet<>();
        for (SettlementGraph.Edge edge : incident) {
            SettlementGraph.Node far = edge.a().equals(node) ? edge.b() : edge.a();
            double dx = far.x() - node.x();
            double dz = far.z() - node.z();
            double len = Math.hypot(dx, dz);
            // Skips a far node at the same x/z, where no direction exists.
            if (len < 1.0) continue;
            // Unit direction times 4: a far end 30 east and 40 south (length 50) gives (2.4, 3.2),
            // which rounds to an offset of (2, 3).
            int sx = node.x() + (int) Math.round(dx / len * FORK_SIGN_OFFSET);
            int sz = node.z() + (int) Math.round(dz / len * FORK_SIGN_OFFSET);
            // Packs sx into the high 32 bits and sz into the low 32 bits; routes leaving in the
            // same direction round to one spot, and only the first gets a sign.
            if (!taken.add(((long) sx << 32) ^ (sz & 0xffffffffL))) continue;
            if (RouteKeepOut.covers(sx, sz)) continue;
            placed |= Gen2Signpost.place(world, server, sx, sz, Integer.MIN_VALUE,
                    node.x(), node.z(), edge, chunkX, chunkZ, true);
        }
        return placed;
    }

    /**
     * Returns the height at which a fork sign can stand at x/z, building a fenced deck if the
     * surface is liquid. It returns MIN_VALUE when the block under the heightmap top is air.
     */
    private static int forkFooting(WorldGenLevel world, int x, int z, int chunkX, int chunkZ) {
        // The heightmap value is the first open y, so top - 1 is the surface block.
        int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockState below = world.getBlockState(new BlockPos(x, top - 1, z));
        if (below.isAir()) return Integer.MIN_VALUE;
        if (below.getFluidState().isEmpty()) return top;

        // Over water: build a small fenced plank deck on piles.
        int deckY = top - 1;
        for (int dz = -FORK_DECK_RADIUS; dz <= FORK_DECK_RADIUS; dz++) {
            for (int dx = -FORK_DECK_RADIUS; dx <= FORK_DECK_RADIUS; dx++) {
                int px = x + dx;
                int pz = z + dz;
                if (!inWindow(px, pz, chunkX, chunkZ)) continue;
                BlockPos floor = new BlockPos(px, deckY, pz);
                BlockState fs = world.getBlockState(floor);
                // Ice and building blocks are left as they are.
                if (Gen2RoadStyle.isIce(fs) || Gen2RoadStyle.isBuild(world, floor, fs)) continue;
                world.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), 2);

                // Only the outer ring of the deck gets fences, and only where the space above is
                // dry air.
                boolean rim = Math.abs(dx) == FORK_DECK_RADIUS || Math.abs(dz) == FORK_DECK_RADIUS;
                BlockPos above = floor.above();
                if (rim && world.getBlockState(above).getFluidState().isEmpty()
                        && world.getBlockState(above).isAir()) {
                    world.setBlock(above, Blocks.OAK_FENCE.defaultBlockState(), 2);
                }
                // Corners get fence piles driven down through air, liquid or replaceable blocks
                // for at most 23 blocks, stopping at solid ground or the minimum build height.
                if (Math.abs(dx) == FORK_DECK_RADIUS && Math.abs(dz) == FORK_DECK_RADIUS) {
                    for (int y = deckY - 1; y > deckY - 24 && y > world.getMinBuildHeight(); y--) {
                        BlockPos pile = new BlockPos(px, y, pz);
                        BlockState ps = world.getBlockState(pile);
                        if (!ps.isAir() && ps.getFluidState().isEmpty() && !ps.canBeReplaced()) break;
                        world.setBlock(pile, Blocks.OAK_FENCE.defaultBlockState(), 2);
                    }
                }
            }
        }

        // With radius 2 the lantern sits at (+1, +1), just inside the fenced rim.
        BlockPos lantern = new BlockPos(x + FORK_DECK_RADIUS - 1, deckY + 1, z + FORK_DECK_RADIUS - 1);
        if (inWindow(lantern.getX(), lantern.getZ(), chunkX, chunkZ)
                && world.getBlockState(lantern).isAir()) {
            world.setBlock(lantern, Blocks.LANTERN.defaultBlockState(), 2);
        }
        return top;
    }

    /**
     * Places signs along a planned route: one near each mouth, periodic ones between them, and a
     * landmark sign.
     */
    public static boolean routeSigns(WorldGenLevel world, ServerLevel server, RoutePlanner.Plan plan,
                                     SettlementGraph.Edge edge, int chunkX, int chunkZ) {
        long[] cells = plan.cells();
        int[] ys = plan.cellYs();
        byte[] sections = plan.sections();
        boolean placed = false;
        int mouthA = MOUTH_SIGN_INSET;
        int mouthB = cells.length - 1 - MOUTH_SIGN_INSET;
        placed |= signAtCell(world, server, cells, ys, sections, mouthA, edge, chunkX, chunkZ);
        // The second mouth sign exists only when it lies past the first, which needs more than 13
        // cells; signAtCell rejects indexes out of range.
        if (mouthB > mouthA) {
            placed |= signAtCell(world, server, cells, ys, sections, mouthB, edge, chunkX, chunkZ);
        }
        // Periodic indexes are 55, 165, 275 and so on. For a 300-cell route (mouths at 6 and 293),
        // 55 is only 49 from mouth 6 and 275 is only 18 from mouth 293, so only 165 gets a sign.
        for (int i = MOUTH_SIGN_CLEARANCE; i < cells.length; i += ROUTE_SIGN_SPACING) {
            if (Math.abs(i - mouthA) < MOUTH_SIGN_CLEARANCE || Math.abs(i - mouthB) < MOUTH_SIGN_CLEARANCE) continue;
            placed |= signAtCell(world, server, cells, ys, sections, i, edge, chunkX, chunkZ);
        }
        placed |= landmarkSign(world, server, cells, ys, sections, edge, chunkX, chunkZ);
        return placed;
    }

    /**
     * Places one sign on the route cell nearest the landmark chosen for this edge, offset 4 blocks
     * toward the landmark centre, if that cell is within LANDMARK_SIGN_RANGE.
     */
    private static boolean landmarkSign(WorldGenLevel world, ServerLevel server, long[] cells, int[] ys,
                                        byte[] sections, SettlementGraph.Edge edge, int chunkX, int chunkZ) {
        if (!Gen2LandmarkSites.active() || !Routes.cfg().route_landmark_signs || cells.length == 0) return false;
        Gen2LandmarkSites.Landmark lm = Gen2LandmarkSites.chosenFor(ScanEnv.of(server), edge);
        if (lm == null || lm.structureId() == null) return false;
        int best = -1;
        long bestSq = Long.MAX_VALUE;
        // Bounded by both arrays so ys[best] is always valid.
        for (int i = 0; i < cells.length && i < ys.length; i++) {
            long sq = lm.distSqTo(RoutePlanner.unpackX(cells[i]), RoutePlanner.unpackZ(cells[i]));
            if (sq < bestSq) {
                bestSq = sq;
                best = i;
            }
        }
        if (best < 0 || bestSq > (long) LANDMARK_SIGN_RANGE * LANDMARK_SIGN_RANGE) return false;
        int cx = RoutePlanner.unpackX(cells[best]);
        int cz = RoutePlanner.unpackZ(cells[best]);
        double vx = lm.centerX() - cx;
        double vz = lm.centerZ() - cz;
        // The length is floored at 1 so a cell at the landmark centre does not divide by zero.
        double len = Math.max(1.0, Math.hypot(vx, vz));
        int sx = cx + (int) Math.round(vx / len * ROUTE_SIGN_OFFSET);
        int sz = cz + (int) Math.round(vz / len * ROUTE_SIGN_OFFSET);
        // Only the chunk that contains the sign position places it.
        if ((sx >> 4) != chunkX || (sz >> 4) != chunkZ) return false;
        if (RouteKeepOut.covers(sx, sz) || lm.distSqTo(sx, sz) == 0) return false;
        // Over water sections the sign may not be a gallows style; indexes past the sections array
        // count as land.
        boolean allowGallows = best >= sections.length || !RoutePlanner.isWaterSection(sections[best]);
        return Gen2Signpost.placeLandmark(world, sx, sz, ys[best], cx, cz,
                lm.structureId(), chunkX, chunkZ, allowGallows);
    }

    /**
     * Puts a sign beside cell i, ROUTE_SIGN_OFFSET blocks to one side of the road, with the side
     * chosen per cell.
     */
    private static boolean signAtCell(WorldGenLevel world, ServerLevel server, long[] cells, int[] ys,
                                      byte[] sections, int i, SettlementGraph.Edge edge, int chunkX, int chunkZ) {
        if (i < 0 || i >= cells.length || i >= ys.length) return false;
        int cx = RoutePlanner.unpackX(cells[i]);
        int cz = RoutePlanner.unpackZ(cells[i]);
        // Road direction is estimated from the cells 4 before and 4 after i, clamped to the route
        // ends.
        int j = Math.min(cells.length - 1, i + ROUTE_SIGN_OFFSET);
        int k = Math.max(0, i - ROUTE_SIGN_OFFSET);
        double dx = RoutePlanner.unpackX(cells[j]) - RoutePlanner.unpackX(cells[k]);
        double dz = RoutePlanner.unpackZ(cells[j]) - RoutePlanner.unpackZ(cells[k]);
        double len = Math.max(1.0, Math.hypot(dx, dz));
        int side = Gen2RoadStyle.rand(cx, cz, 31) < 0.5 ? 1 : -1;
        // (-dz, dx) is the direction turned 90 degrees. A road running along +x (dx=8, dz=0) puts
        // the sign at (0, +4) or (0, -4) depending on side.
        int sx = cx + (int) Math.round(-dz / len * ROUTE_SIGN_OFFSET) * side;
        int sz = cz + (int) Math.round(dx / len * ROUTE_SIGN_OFFSET) * side;
        // Only the chunk that contains the sign position places it.
        if ((sx >> 4) != chunkX || (sz >> 4) != chunkZ) return false;

        boolean allowGallows = i >= sections.length || !RoutePlanner.isWaterSection(sections[i]);
        return stampRouteSign(world, server, sx, sz, ys[i], cx, cz, edge, allowGallows);
    }

    /**
     * The sign's own chunk is passed as the generation chunk; callers have already checked it
     * equals the current one.
     */
    private static boolean stampRouteSign(WorldGenLevel world, ServerLevel server, int sx, int sz, int bedY,
                                          int roadX, int roadZ, SettlementGraph.Edge edge, boolean allowGallows) {
        if (RouteKeepOut.covers(sx, sz)) return false;
        return Gen2Signpost.place(world, server, sx, sz, bedY, roadX, roadZ,
                edge, sx >> 4, sz >> 4, allowGallows);
    }

    /**
     * Paves a disc at the crossing, clears headroom over it, and then adds either a lantern post
     * or two signposts. It returns true unless the centre lies in a keep-out area.
     */
    private static boolean stampJunction(WorldGenLevel world, ServerLevel server, int cx, int cz, int y,
                                         SettlementGraph.Edge edgeA, SettlementGraph.Edge edgeB) {
        if (RouteKeepOut.covers(cx, cz)) return false;
        // Roughly half of crossings become roundabouts, chosen by position with salt 17.
        boolean roundabout = Gen2RoadStyle.patchRand(cx, cz, 17) < 0.5;
        // With radius 4, outer is 20.25 and ring is 12.25. Offset (4,2) at 20 is brick ring, (3,2)
        // at 13 is brick, and (3,1) at 10 is andesite.
        double outer = (JUNCTION_RADIUS + 0.5) * (JUNCTION_RADIUS + 0.5);
        double ring = (JUNCTION_RADIUS - 0.5) * (JUNCTION_RADIUS - 0.5);
        for (int dz = -JUNCTION_RADIUS; dz <= JUNCTION_RADIUS; dz++) {
            for (int dx = -JUNCTION_RADIUS; dx <= JUNCTION_RADIUS; dx++) {
                double d2 = dx * dx + dz * dz;
                if (d2 > outer) continue;
                int x = cx + dx;
                int z = cz + dz;
                BlockPos floor = new BlockPos(x, y, z);
                BlockState fs = world.getBlockState(floor);
                // Liquid and building blocks are left unpaved, along with the headroom above them.
                if (!fs.getFluidState().isEmpty() || Gen2RoadStyle.isBuild(world, floor, fs)) continue;
                Block pave = d2 > ring ? Blocks.STONE_BRICKS : Blocks.POLISHED_ANDESITE;
                world.setBlock(floor, pave.defaultBlockState(), 2);
                for (int h = 1; h <= 4; h++) {
                    BlockPos above = new BlockPos(x, y + h, z);
                    BlockState s = world.getBlockState(above);
                    // Air, building blocks and liquids above are left as they are; only other
                    // blocks are cleared.
                    if (s.isAir() || Gen2RoadStyle.isBuild(world, above, s) || !s.getFluidState().isEmpty()) continue;
                    world.setBlock(above, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        if (roundabout) {
            // The centre post is written even where the floor beneath was skipped.
            world.setBlock(new BlockPos(cx, y + 1, cz), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            world.setBlock(new BlockPos(cx, y + 2, cz), Blocks.STONE_BRICK_WALL.defaultBlockState(), 2);
            world.setBlock(new BlockPos(cx, y + 3, cz), Blocks.LANTERN.defaultBlockState(), 2);
        } else {
            // Each route gets its own signpost on opposite diagonals, 2 blocks from the centre.
            Gen2Signpost.place(world, server, cx + 2, cz + 2,
                    y, cx, cz, edgeA, (cx + 2) >> 4, (cz + 2) >> 4, true);
            Gen2Signpost.place(world, server, cx - 2, cz - 2,
                    y, cx, cz, edgeB, (cx - 2) >> 4, (cz - 2) >> 4, true);
        }
        return true;
    }

    /**
     * Builds a path from each town end of a route to the nearest street of that town; fork ends
     * have no town and are skipped.
     */
    public static boolean dockTips(WorldGenLevel world, RoutePlanner.Plan plan,
                                   SettlementGraph.Edge edge, int chunkX, int chunkZ) {
        long[] cells = plan.cells();
        if (cells.length == 0) return false;
        boolean placed = false;
        if (!edge.a().isFork()) {
            // The tip cell index comes from Gen2RoadFeature.townTip, with true selecting the
            // edge's a end.
            placed |= dock(world, cells[Gen2RoadFeature.townTip(world, plan, true, chunkX, chunkZ)], edge.a(), chunkX, chunkZ);
        }
        if (!edge.b().isFork()) {
            placed |= dock(world, cells[Gen2RoadFeature.townTip(world, plan, false, chunkX, chunkZ)], edge.b(), chunkX, chunkZ);
        }
        return placed;
    }

    /**
     * Walks from the route tip toward a street point of the town's structure, regrading a 3-wide
     * path one block per step. It places a welcome board at the tip first.
     */
    private static boolean dock(WorldGenLevel world, long tip, SettlementGraph.Node node, int chunkX, int chunkZ) {
        int tx = RoutePlanner.unpackX(tip);
        int tz = RoutePlanner.unpackZ(tip);
        // Only the chunk that contains the tip builds the dock.
        if ((tx >> 4) != chunkX || (tz >> 4) != chunkZ) return false;
        BlockPos street = nearestStreetPiece(world, node, tx, tz);
        if (street == null) return false;

        double dx = street.getX() - tx;
        double dz = street.getZ() - tz;
        double len = Math.hypot(dx, dz);
        // A tip already on the street point needs no path.
        if (len < 1.0) return false;

        int prevY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz) - 1;

        boolean placed = welcomeBoard(world, tx, tz, dx, dz, len, node, chunkX, chunkZ);

        // One step per block of distance, at most 44.
        int steps = (int) Math.min(44.0, Math.ceil(len));
        int targetY = prevY;
        for (int step = 1; step <= steps; step++) {
            int x = tx + (int) Math.round(dx / len * step);
            int z = tz + (int) Math.round(dz / len * step);
            if (!inWindow(x, z, chunkX, chunkZ)) break;
            int remaining = steps - step + 1;
            int wanted = street.getY();
            // The min with 1 always yields 1, so targetY moves exactly one block per step toward
            // street height. For example, 70 toward 66 gives 69, 68, 67, 66, 66 and so on.
            targetY += Integer.signum(wanted - targetY)
                    * Math.min(1, Math.abs(wanted - targetY) / Math.max(1, remaining) + 1);
            int ground = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos pos = new BlockPos(x, ground, z);
            BlockState state = world.getBlockState(pos);
            // The walk stops at liquid, a building, a town street block (ignored for the first two
            // steps, near the tip), the street point itself, or ground too far from the path
            // height.
            if (!state.getFluidState().isEmpty()) break;
            if (Gen2RoadStyle.isBuild(world, pos, state)) break;
            if (step > 2 && isTownStreet(state)) break;
            if (Math.abs(x - street.getX()) <= 1 && Math.abs(z - street.getZ()) <= 1) break;
            if (Math.abs(ground - targetY) > MAX_DOCK_REGRADE) break;

            Holder<Biome> biome = noiseBiome(world, x, targetY, z);
            for (int o = -1; o <= 1; o++) {
                // Widens the path across its main direction: a mainly-x walk spreads along z, and
                // a mainly-z walk spreads along x.
                int ox = Math.abs(dx) >= Math.abs(dz) ? x : x + o;
                int oz = Math.abs(dx) >= Math.abs(dz) ? z + o : z;
                if (gradeColumn(world, ox, oz, targetY, biome)) placed = true;
            }
            prevY = targetY;
        }
        return placed;
    }

    /**
     * Sets one column to the biome surface at targetY, fills air or liquid below with dirt, and
     * clears up to 3 blocks above. It returns false without writing at liquid, building or street
     * blocks.
     */
    private static boolean gradeColumn(WorldGenLevel world, int x, int z, int targetY, Holder<Biome> biome) {
        BlockPos top = new BlockPos(x, targetY, z);
        BlockState there = world.getBlockState(top);
        if (!there.getFluidState().isEmpty() || Gen2RoadStyle.isBuild(world, top, there) || isTownStreet(there)) return false;

        world.setBlock(top, Gen2RoadStyle.surfaceAt(biome, x, z).defaultBlockState(), 2);
        for (int y = targetY - 1; y >= targetY - MAX_DOCK_REGRADE; y--) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = world.getBlockState(p);
            // The fill goes down at most MAX_DOCK_REGRADE blocks and stops at the first solid or
            // building block.
            if ((!s.isAir() && s.getFluidState().isEmpty()) || Gen2RoadStyle.isBuild(world, p, s)) break;
            world.setBlock(p, Blocks.DIRT.defaultBlockState(), 2);
        }
        for (int y = targetY + 1; y <= targetY + 3; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = world.getBlockState(p);
            if (s.isAir() || !s.getFluidState().isEmpty()) continue;
            // Clearing stops at a building or street block above, so overhanging structures are
            // kept.
            if (Gen2RoadStyle.isBuild(world, p, s) || isTownStreet(s)) break;
            world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
        }
        return true;
    }

    /**
     * Tries the board on one side of the tip and then the other, WELCOME_OFFSET blocks across the
     * route; it stops at the first board placed.
     */
    private static boolean welcomeBoard(WorldGenLevel world, int tx, int tz, double dx, double dz,
                                        double len, SettlementGraph.Node node, int chunkX, int chunkZ) {
        double px = -dz / len;
        double pz = dx / len;
        // The town name depends on the world seed and the node's town coordinates.
        String town = Gen2Names.of(world.getLevel().getSeed(), node.townX(), node.townZ());
        for (int side = -1; side <= 1; side += 2) {
            int wx = tx + (int) Math.round(px * WELCOME_OFFSET * side);
            int wz = tz + (int) Math.round(pz * WELCOME_OFFSET * side);
            if (!inWindow(wx, wz, chunkX, chunkZ) || RouteKeepOut.covers(wx, wz)) continue;
            if (Gen2Signpost.placeWelcome(world, wx, wz,
                    tx - (int) Math.round(dx), tz - (int) Math.round(dz), town, chunkX, chunkZ)) return true;
        }
        return false;
    }

    // Blocks that may be written while generating this chunk: the 3x3 chunk area minus a small margin.
    private static boolean inWindow(int x, int z, int chunkX, int chunkZ) {
        // For chunkX = 2 this allows x from 19 to 60. Arithmetic shifts keep it correct for
        // negative chunks.
        return x >= ((chunkX - 1) << 4) + 3 && x <= ((chunkX + 1) << 4) + 12
                && z >= ((chunkZ - 1) << 4) + 3 && z <= ((chunkZ + 1) << 4) + 12;
    }

    /**
     * Samples the generator's biome source at quarter-block resolution (block coordinate >> 2)
     * rather than reading a chunk's stored biomes.
     */
    private static Holder<Biome> noiseBiome(WorldGenLevel world, int x, int y, int z) {
        ServerChunkCache chunkSource = world.getLevel().getChunkSource();
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                chunkSource.getGeneratorState().randomState().sampler());
    }

    /**
     * Surface blocks treated as existing town street, which dock paths never overwrite.
     */
    private static boolean isTownStreet(BlockState state) {
        return state.is(Blocks.DIRT_PATH) || state.is(Blocks.SMOOTH_SANDSTONE)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.PACKED_MUD);
    }

    /**
     * Finds the point on the town's structure that a dock path should aim for. It prefers an
     * unconnected jigsaw end and otherwise uses a dead-end street piece, returning null when
     * neither is found or anything fails.
     */
    private static BlockPos nearestStreetPiece(WorldGenLevel world, SettlementGraph.Node node, int tx, int tz) {
        // Structure lookups here need a WorldGenRegion; other world types get no dock.
        if (!(world instanceof WorldGenRegion region)) return null;
        try {
            StructureManager structureManager = world.getLevel().structureManager().forWorldGenRegion(region);
            double dx = node.x() - tx;
            double dz = node.z() - tz;
            double len = Math.max(1.0, Math.hypot(dx, dz));
            StructureStart start = StructureStart.INVALID_START;
            // Probes every 8 blocks from the tip toward the node, up to 48 blocks (7 samples), and
            // stops at the first settlement piece found or at the window edge.
            for (int step = 0; step <= 48 && start == StructureStart.INVALID_START; step += 8) {
                int px = tx + (int) Math.round(dx / len * step);
                int pz = tz + (int) Math.round(dz / len * step);
                if (!inWindow(px, pz, tx >> 4, tz >> 4)) break;
                int py = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz) - 1;
                start = structureManager.getStructureWithPieceAt(new BlockPos(px, py, pz),
                        SettlementScanner::isSettlementEntry);
            }
            if (start == StructureStart.INVALID_START) return null;

            BlockPos open = openJigsawEnd(world, start, tx, tz);
            if (open != null) return open;

            List<BoundingBox> streets = new ArrayList<>();
            for (StructurePiece piece : start.getPieces()) {
                // Street pieces are recognised by the text "street" in the pool element's string
                // form.
                if (piece instanceof PoolElementStructurePiece pool
                        && pool.getElement().toString().contains("street")) {
                    streets.add(piece.getBoundingBox());
                }
            }
            return streetDock(streets, tx, tz);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Nearest jigsaw connector that no other piece attached to, within OPEN_END_REACH.
    public static BlockPos openJigsawEnd(WorldGenLevel world, StructureStart start, int tx, int tz) {
        List<PoolElementStructurePiece> pieces = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof PoolElementStructurePiece pool) pieces.add(pool);
        }
        if (pieces.isEmpty()) return null;
        StructureTemplateManager templates = world.getLevel().getStructureManager();
        // The shuffle random is seeded from the structure's minimum corner, so the same structure
        // gives the same sequence.
        RandomSource random = RandomSource.create(start.getBoundingBox().minX() * 341873128712L
                + start.getBoundingBox().minZ() * 132897987541L);
        BlockPos best = null;
        // Starting at the reach squared with a strict comparison excludes points exactly 160
        // blocks away.
        long bestSq = (long) OPEN_END_REACH * OPEN_END_REACH;
        for (PoolElementStructurePiece piece : pieces) {
            for (StructureTemplate.StructureBlockInfo info : piece.getElement().getShuffledJigsawBlocks(
                    templates, piece.getPosition(), piece.getRotation(), random)) {
                if (!info.state().is(Blocks.JIGSAW) || covered(pieces, piece, info.pos())) continue;
                BlockPos p = info.pos();
                // Long arithmetic keeps squared distances from overflowing int.
                long ddx = (long) p.getX() - tx;
                long ddz = (long) p.getZ() - tz;
                long sq = ddx * ddx + ddz * ddz;
                if (sq < bestSq || (sq == bestSq && best != null
                        && (p.getX() < best.getX() || p.getX() == best.getX() && p.getZ() < best.getZ()))) {
                    bestSq = sq;
                    best = p;
                }
            }
        }
        return best;
    }

    /**
     * True if p lies inside another piece's bounding box grown by one block on every side.
     */
    private static boolean covered(List<PoolElementStructurePiece> pieces,
                                   PoolElementStructurePiece self, BlockPos p) {
        for (PoolElementStructurePiece other : pieces) {
            if (other == self) continue;
            BoundingBox box = other.getBoundingBox();
            if (p.getX() >= box.minX() - 1 && p.getX() <= box.maxX() + 1
                    && p.getY() >= box.minY() - 1 && p.getY() <= box.maxY() + 1
                    && p.getZ() >= box.minZ() - 1 && p.getZ() <= box.maxZ() + 1) return true;
        }
        return false;
    }

    /**
     * Picks the street box nearest the tip, preferring dead ends (boxes touching at most one other
     * street box) and falling back to all streets. It returns the box's point closest to the tip,
     * at the box's centre height. For example, box x 10..20, z 5..8 and tip (30, 0) give (20,
     * centreY, 5).
     */
    private static BlockPos streetDock(List<BoundingBox> streets, int tx, int tz) {
        if (streets.isEmpty()) return null;
        List<BoundingBox> deadEnds = new ArrayList<>();
        for (BoundingBox box : streets) {
            int touching = 0;
            for (BoundingBox other : streets) {
                if (other != box && touches(box, other)) touching++;
            }
            if (touching <= 1) deadEnds.add(box);
        }
        List<BoundingBox> candidates = deadEnds.isEmpty() ? streets : deadEnds;
        BoundingBox best = null;
        long bestSq = Long.MAX_VALUE;
        for (BoundingBox box : candidates) {
            long ddx = (long) clamp(tx, box.minX(), box.maxX()) - tx;
            long ddz = (long) clamp(tz, box.minZ(), box.maxZ()) - tz;
            long sq = ddx * ddx + ddz * ddz;
            // Ties go to the smaller minX, then the smaller minZ, so the choice does not depend on
            // list order.
            if (sq < bestSq || (sq == bestSq && best != null
                    && (box.minX() < best.minX() || box.minX() == best.minX() && box.minZ() < best.minZ()))) {
                bestSq = sq;
                best = box;
            }
        }
        return best == null ? null : new BlockPos(
                clamp(tx, best.minX(), best.maxX()), best.getCenter().getY(),
                clamp(tz, best.minZ(), best.maxZ()));
    }

    /**
     * Boxes touch when they overlap in x and z after growing by STREET_JOIN_GAP; height is
     * ignored. For example, maxX 10 against minX 12 still touches.
     */
    private static boolean touches(BoundingBox a, BoundingBox b) {
        return a.minX() - STREET_JOIN_GAP <= b.maxX() && a.maxX() + STREET_JOIN_GAP >= b.minX()
                && a.minZ() - STREET_JOIN_GAP <= b.maxZ() && a.maxZ() + STREET_JOIN_GAP >= b.minZ();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Places a rest stop beside the route every REST_STOP_SPACING cells, REST_STOP_OFFSET blocks
     * to one side chosen per cell.
     */
    public static boolean restStops(WorldGenLevel world, RoutePlanner.Plan plan,
                                    int chunkX, int chunkZ, long seed) {
        boolean placed = false;
        long[] cells = plan.cells();
        int[] ys = plan.cellYs();
        for (int i = REST_STOP_SPACING / 2; i < cells.length; i += REST_STOP_SPACING) {
            int cx = RoutePlanner.unpackX(cells[i]);
            int cz = RoutePlanner.unpackZ(cells[i]);
            int j = Math.min(cells.length - 1, i + ROUTE_SIGN_OFFSET);
            int k = Math.max(0, i - ROUTE_SIGN_OFFSET);
            int dx = RoutePlanner.unpackX(cells[j]) - RoutePlanner.unpackX(cells[k]);
            int dz = RoutePlanner.unpackZ(cells[j]) - RoutePlanner.unpackZ(cells[k]);
            double len = Math.max(1.0, Math.hypot(dx, dz));
            int side = Gen2RoadStyle.rand(cx, cz, 23) < 0.5 ? 1 : -1;
            int sx = cx + (int) Math.round(-dz / len * REST_STOP_OFFSET) * side;
            int sz = cz + (int) Math.round(dx / len * REST_STOP_OFFSET) * side;
            // Only the chunk that contains the rest stop centre places it.
            if ((sx >> 4) != chunkX || (sz >> 4) != chunkZ) continue;
            placed |= stampRestStop(world, sx, sz, ys[i]);
        }
        return placed;
    }

    /**
     * Builds a 3x3 pad with either a picnic table or a campfire and log seats, and occasionally a
     * chest. It gives up on keep-out areas, ground far from the road bed, unnatural, liquid or icy
     * ground, or any building block nearby.
     */
    private static boolean stampRestStop(WorldGenLevel world, int sx, int sz, int bedY) {
        if (RouteKeepOut.covers(sx, sz)) return false;
        int ground = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz) - 1;
        // Ground more than 2 blocks above or below the road bed is rejected.
        if (Math.abs(ground - bedY) > 2) return false;
        BlockPos center = new BlockPos(sx, ground, sz);
        BlockState centerState = world.getBlockState(center);
        if (!centerState.getFluidState().isEmpty() || Gen2RoadStyle.isIce(centerState)
                || !Gen2RoadStyle.isNatural(centerState)) return false;
        // Scans a 5x5 area from ground level up 3 blocks, so the stop keeps a block of margin from
        // buildings.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos p = new BlockPos(sx + dx, ground + dy, sz + dz);
                    if (Gen2RoadStyle.isBuild(world, p, world.getBlockState(p))) return false;
                }
            }
        }

        boolean picnic = Gen2RoadStyle.rand(sx, sz, 79) < REST_STOP_PICNIC_CHANCE
                && PicnicCompat.present();

        // Picnic stops keep the existing ground block type; campfire stops use padBlockFor.
        BlockState padState = picnic
                ? centerState.getBlock().defaultBlockState()
                : padBlockFor(centerState).defaultBlockState();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                world.setBlock(new BlockPos(sx + dx, ground, sz + dz), padState, 2);
                for (int dy = 1; dy <= 3; dy++) {
                    BlockPos p = new BlockPos(sx + dx, ground + dy, sz + dz);
                    BlockState s = world.getBlockState(p);
                    // Liquid above the pad is left in place; other non-air blocks are cleared.
                    if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                    world.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        // If the table cannot be stamped, the campfire layout is used instead.
        if (picnic && PicnicCompat.stampTable(world, sx, sz, ground)) return true;

        world.setBlock(center.above(), Blocks.CAMPFIRE.defaultBlockState(), 2);
        // Logs take three corners; the fourth corner, (+1, -1), is where the chest may go.
        world.setBlock(new BlockPos(sx + 1, ground + 1, sz + 1),
                Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 2);
        world.setBlock(new BlockPos(sx - 1, ground + 1, sz - 1),
                Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 2);
        world.setBlock(new BlockPos(sx - 1, ground + 1, sz + 1),
                Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 2);

        stampRestStopChest(world, sx, sz, ground);
        return true;
    }

    /**
     * Grass, mycelium, moss and dirt become podzol; the listed loose blocks keep their own type;
     * anything else becomes coarse dirt.
     */
    private static Block padBlockFor(BlockState ground) {
        Block b = ground.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.MYCELIUM || b == Blocks.MOSS_BLOCK) return Blocks.PODZOL;
        if (b == Blocks.DIRT || b == Blocks.ROOTED_DIRT) return Blocks.PODZOL;
        if (b == Blocks.SAND || b == Blocks.RED_SAND || b == Blocks.GRAVEL
                || b == Blocks.SNOW_BLOCK || b == Blocks.PODZOL || b == Blocks.COARSE_DIRT) return b;
        return Blocks.COARSE_DIRT;
    }

    /**
     * With an 8% chance per position, puts a chest at the free corner and fills it from SUPPLIES.
     */
    private static void stampRestStopChest(WorldGenLevel world, int sx, int sz, int ground) {
        if (Gen2RoadStyle.rand(sx, sz, 61) >= REST_STOP_CHEST_CHANCE) return;
        if (RouteKeepOut.covers(sx + 1, sz - 1)) return;
        BlockPos at = new BlockPos(sx + 1, ground + 1, sz - 1);
        BlockState there = world.getBlockState(at);
        if (!there.isAir() && !there.canBeReplaced()) return;
        world.setBlock(at, Blocks.CHEST.defaultBlockState(), 2);
        if (!(world.getBlockEntity(at) instanceof ChestBlockEntity chest)) return;
        // Seeded from the position, so the same rest stop always gets the same contents.
        RandomSource rng = RandomSource.create(sx * 341873128712L + sz * 132897987541L);
        // Makes 2 to 4 attempts, but an attempt that picks an already filled slot is skipped, so
        // fewer stacks may result.
        int stacks = 2 + rng.nextInt(3);
        for (int n = 0; n < stacks; n++) {
            int slot = rng.nextInt(chest.getContainerSize());
            if (!chest.getItem(slot).isEmpty()) continue;
            Item item = SUPPLIES[rng.nextInt(SUPPLIES.length)];
            // Stackable items get 1 to 3; unstackable ones get exactly 1.
            int count = item.getDefaultMaxStackSize() > 1 ? 1 + rng.nextInt(3) : 1;
            chest.setItem(slot, new ItemStack(item, count));
        }
    }

}
