package com.callaria.gen2;

import com.callaria.Routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

/**
 * Corridor shaping as a density contribution: fill below the road bed and
 * carved clearance above it, blended into terrain generation.
 */
public final class RouteDensity {
    /** Fill is applied within this many blocks under the bed. */
    private static final int FILL_DEPTH = 8;
    /** Strongest density added by fill. */
    private static final double MAX_FILL = 0.5;
    /** Strongest density removed by the clearance carve. */
    private static final double MAX_CARVE = 0.6;
    /** Blocks carved above the bed. */
    private static final int CLEAR_HEIGHT = 5;
    /** Beyond the half-width, fill fades out over this many blocks. */
    private static final int SHOULDER = 3;
    /** Segments are collected this far around the chunk. */
    private static final int QUERY_MARGIN = 24;

    /** A corridor slice between two consecutive plan cells, with bed heights at each end. */
    public record Segment(int x0, int z0, int y0, int x1, int z1, int y1, int halfWidth) {
    }

    private RouteDensity() {
    }

    /** The corridor slices touching {@code chunkX/Z}, or empty. Never throws. */
    public static List<Segment> forChunk(final ServerLevel world, final int chunkX, final int chunkZ) {
        final long t0 = Gen2Bench.start();
        try {
        // Only cached edges and plans are used; anything missing is warmed on a worker
        // and contributes nothing now.
        final List<SettlementGraph.Edge> edges = RoadNetwork.cachedEdgesTouching(world, chunkX, chunkZ);
        if (edges == null) {
            RoadNetwork.warmSupercell(world, chunkX, chunkZ);
            return Collections.emptyList();
        }
        if (edges.isEmpty()) return Collections.emptyList();

        final int minBlockX = (chunkX << 4) - QUERY_MARGIN, maxBlockX = (chunkX << 4) + 15 + QUERY_MARGIN;
        final int minBlockZ = (chunkZ << 4) - QUERY_MARGIN, maxBlockZ = (chunkZ << 4) + 15 + QUERY_MARGIN;
        // Worked example: route_width 5 gives (5-1)/2 = 2; width 1 or 2 is clamped to 1.
        final int halfWidth = Math.max(1, (Routes.cfg().route_width - 1) / 2);
        final List<Segment> out = new ArrayList<>();

        for (final SettlementGraph.Edge edge : edges) {
            final RoutePlanner.Plan plan = RoutePlanner.cachedPlan(world, edge);
            if (plan == null) {
                RoutePlanner.warm(world, edge);
                continue;
            }
            if (plan.failed()) continue;
            final long[] cells = plan.cells();
            final int[] ys = plan.cellYs();
            final byte[] sections = plan.sections();

            // Segment i runs from cells[i] to cells[i + 1]; only sections that shape terrain count.
            for (int i = 0; i + 1 < cells.length; i++) {
                if (!shapesTerrain(sections, i)) continue;
                final int x0 = RoutePlanner.unpackX(cells[i]), z0 = RoutePlanner.unpackZ(cells[i]);
                final int x1 = RoutePlanner.unpackX(cells[i + 1]), z1 = RoutePlanner.unpackZ(cells[i + 1]);
                final int shoulderReach = halfWidth + SHOULDER;
                // The bbox is grown by the shoulder, because fill reaches halfWidth+SHOULDER
                // sideways.
                if (Math.max(x0, x1) + shoulderReach < minBlockX || Math.min(x0, x1) - shoulderReach > maxBlockX
                        || Math.max(z0, z1) + shoulderReach < minBlockZ || Math.min(z0, z1) - shoulderReach > maxBlockZ) continue;   // bbox-reject
                out.add(new Segment(x0, z0, ys[i], x1, z1, ys[i + 1], halfWidth));
            }
        }
        return out;
        } catch (final Exception e) {
            return Collections.emptyList();   // worldgen must not crash on a bug here
        } finally {
            Gen2Bench.stop(Gen2Bench.Stage.BEARDIFIER, t0);   // runs on every return
        }
    }

    /** Section types 0, 5 and 6 shape terrain; cells past the section list do not. */
    private static boolean shapesTerrain(final byte[] sections, final int i) {
        if (i >= sections.length) return false;
        final byte s = sections[i];
        return s == 0 || s == 5 || s == 6;
    }

    /** Net density change at (x,y,z): the strongest fill if any, otherwise the strongest carve. */
    public static double compute(final int x, final int y, final int z, final List<Segment> segments) {
        double bestFill = 0.0, bestCarve = 0.0;
        for (int i = 0; i < segments.size(); i++) {
            final double c = forSegment(x, y, z, segments.get(i));
            // Fill and carve are tracked apart, so overlapping segments take the strongest of each
            // instead of summing.
            if (c > bestFill) bestFill = c;
            else if (c < bestCarve) bestCarve = c;
        }
        // Fill wins over carve, so a clearance above one segment cannot dig into another segment's
        // fill.
        return bestFill > 0.0 ? bestFill : bestCarve;
    }

    /** Clamped projection of (x,z) onto the segment, in [0,1]. */
    private static double projection(final int x, final int z, final Segment seg) {
        final double dx = seg.x1() - seg.x0(), dz = seg.z1() - seg.z0();
        final double lenSq = dx * dx + dz * dz;
        // A zero-length segment projects to its start point, which avoids dividing by zero.
        return lenSq < 1e-9 ? 0.0 : Mth.clamp(((x - seg.x0()) * dx + (z - seg.z0()) * dz) / lenSq, 0.0, 1.0);
    }

    /** Squared horizontal distance from (x,z) to the segment. */
    public static double lateralDistanceSq(final int x, final int z, final Segment seg) {
        final double t = projection(x, z, seg);
        final double projX = seg.x0() + t * (seg.x1() - seg.x0());
        final double projZ = seg.z0() + t * (seg.z1() - seg.z0());
        return (x - projX) * (x - projX) + (z - projZ) * (z - projZ);
    }

    /** One segment's contribution: fill under the bed, carve in the clearance above it. */
    private static double forSegment(final int x, final int y, final int z, final Segment seg) {
        final double t = projection(x, z, seg);

        final double lateralSq = lateralDistanceSq(x, z, seg);
        // The bed height is interpolated along the projection and rounded to whole blocks.
        final int bedY = (int) Math.round(seg.y0() + t * (seg.y1() - seg.y0()));

        if (y < bedY) {   // fill zone below the bed
            final double outer = seg.halfWidth() + SHOULDER;
            if (lateralSq > outer * outer) return 0.0;
            // depth is 0 directly under the bed; fill stops below FILL_DEPTH.
            final int depth = bedY - 1 - y;
            if (depth > FILL_DEPTH) return 0.0;
            // Full strength holds out to a quarter of the half-width, then fades to 0 at the
            // shoulder edge.
            final double lateral = falloff(Math.sqrt(lateralSq), seg.halfWidth() * 0.25, outer);
            final double across = lateral * lateral;
            // Worked example: depth 0 gives along 0.5/9 ≈ 0.056, so fill ≈ 0.5*0.89 ≈ 0.45 on the
            // centreline.
            final double along = Mth.clamp((depth + 0.5) / (FILL_DEPTH + 1), 0.0, 1.0);
            return MAX_FILL * across * Math.pow(1.0 - along, 2.2);
        }
        if (y > bedY && y <= bedY + CLEAR_HEIGHT) {   // clearance column above the bed
            if (lateralSq > (double) seg.halfWidth() * seg.halfWidth()) return 0.0;
            final double t2 = Mth.clamp((y - bedY) / (double) CLEAR_HEIGHT, 0.0, 1.0);
            // Worked example: y = bedY+1 gives t2 0.2 and a carve of about -0.6*0.67 ≈ -0.40; at
            // bedY+5 it is 0.
            return -MAX_CARVE * Math.pow(1.0 - t2, 1.8);   // strongest at the bed, easing off upward
        }
        return 0.0;
    }

    /** 1 inside {@code full}, fading via a quintic smoothstep to 0 at {@code zero}. */
    private static double falloff(final double distance, final double full, final double zero) {
        if (distance <= full) return 1.0;
        if (distance >= zero) return 0.0;
        final double t = Mth.clamp((distance - full) / (zero - full), 0.0, 1.0);
        // 6t^5-15t^4+10t^3 has zero first and second derivatives at both ends, so the edges join
        // smoothly.
        return 1.0 - t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }
}
