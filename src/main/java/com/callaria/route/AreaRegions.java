package com.callaria.route;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Every AREA (non-routed) chunk belongs to a "region" identified by one of its member chunks
 * (packed long). Connectivity is over AREA chunks only — network chunks (cities + linking
 * corridors) are borders, so each wild patch between cities is its own region.
 *
 * <p>Network classification comes from {@link ZonePaint}. {@link #regionOf(int, int)} is lazy and
 * memoized, so the bounded-flood cost is paid once per visited patch.
 */
public final class AreaRegions {

    /** Sentinel: chunk is network or its region exceeds the on-demand flood cap. */
    public static final long WILD = Long.MIN_VALUE;

    /** Max chunk span (each axis) a region may reach before it counts as WILD (~1500 blocks). */
    public static final int MAX_REGION_SPAN_CHUNKS = 96;

    /**
     * When the memo exceeds this many entries it is cleared wholesale rather than evicted, so
     * later lookups refill it by flooding again.
     */
    private static final int MEMO_LIMIT = 262_144;
    /**
     * Margin lets patches just outside the outermost city or route endpoint still resolve as
     * bounded regions.
     */
    private static final int BBOX_MARGIN_CHUNKS = 4;

    private final int[] cityX, cityZ, rax, raz, rbx, rbz;
    private final boolean empty;

    // Bounding box (+ margin) outside of which every chunk counts as WILD.
    private final int minCx, maxCx, minCz, maxCz;

    // chunk packed long -> region canonical chunk (packed long) | WILD
    private final Map<Long, Long> memo = new ConcurrentHashMap<>();

    public AreaRegions(List<BlockPos> cities, List<RouteData.NamedRoute> routes) {
        this.cityX = new int[cities.size()];
        this.cityZ = new int[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            cityX[i] = cities.get(i).getX();
            cityZ[i] = cities.get(i).getZ();
        }
        this.rax = new int[routes.size()]; this.raz = new int[routes.size()];
        this.rbx = new int[routes.size()]; this.rbz = new int[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            RouteData.NamedRoute nr = routes.get(i);
            rax[i] = nr.a().getX(); raz[i] = nr.a().getZ();
            rbx[i] = nr.b().getX(); rbz[i] = nr.b().getZ();
        }
        // With no cities and no routes the bounding box would stay at its inverted MAX/MIN seeds,
        // so this flag makes every lookup WILD.
        this.empty = cityX.length == 0 && rax.length == 0;

        int bminX = Integer.MAX_VALUE, bmaxX = Integer.MIN_VALUE;
        int bminZ = Integer.MAX_VALUE, bmaxZ = Integer.MIN_VALUE;
        for (int i = 0; i < cityX.length; i++) {
            bminX = Math.min(bminX, cityX[i]); bmaxX = Math.max(bmaxX, cityX[i]);
            bminZ = Math.min(bminZ, cityZ[i]); bmaxZ = Math.max(bmaxZ, cityZ[i]);
        }
        for (int i = 0; i < rax.length; i++) {
            bminX = Math.min(bminX, Math.min(rax[i], rbx[i])); bmaxX = Math.max(bmaxX, Math.max(rax[i], rbx[i]));
            bminZ = Math.min(bminZ, Math.min(raz[i], rbz[i])); bmaxZ = Math.max(bmaxZ, Math.max(raz[i], rbz[i]));
        }
        // Arithmetic shift floors toward negative infinity, matching chunk coordinates: block -1
        // gives chunk -1, block 17 gives chunk 1.
        this.minCx = (bminX >> 4) - BBOX_MARGIN_CHUNKS;
        this.maxCx = (bmaxX >> 4) + BBOX_MARGIN_CHUNKS;
        this.minCz = (bminZ >> 4) - BBOX_MARGIN_CHUNKS;
        this.maxCz = (bmaxZ >> 4) + BBOX_MARGIN_CHUNKS;
    }

    private AreaRegions(int[] cx, int[] cz, int[] rax, int[] raz, int[] rbx, int[] rbz, boolean empty,
                        int minCx, int maxCx, int minCz, int maxCz) {
        this.cityX = cx; this.cityZ = cz; this.rax = rax; this.raz = raz; this.rbx = rbx; this.rbz = rbz;
        this.empty = empty; this.minCx = minCx; this.maxCx = maxCx; this.minCz = minCz; this.maxCz = maxCz;
    }

    /** Builds regions from explicit vertex arrays (same semantics as the list constructor). */
    public static AreaRegions ofArrays(int[] cx, int[] cz, int[] rax, int[] raz, int[] rbx, int[] rbz) {
        int bminX = Integer.MAX_VALUE, bmaxX = Integer.MIN_VALUE;
        int bminZ = Integer.MAX_VALUE, bmaxZ = Integer.MIN_VALUE;
        for (int i = 0; i < cx.length; i++) {
            bminX = Math.min(bminX, cx[i]); bmaxX = Math.max(bmaxX, cx[i]);
            bminZ = Math.min(bminZ, cz[i]); bmaxZ = Math.max(bmaxZ, cz[i]);
        }
        for (int i = 0; i < rax.length; i++) {
            bminX = Math.min(bminX, Math.min(rax[i], rbx[i])); bmaxX = Math.max(bmaxX, Math.max(rax[i], rbx[i]));
            bminZ = Math.min(bminZ, Math.min(raz[i], rbz[i])); bmaxZ = Math.max(bmaxZ, Math.max(raz[i], rbz[i]));
        }
        return new AreaRegions(cx, cz, rax, raz, rbx, rbz, cx.length == 0 && rax.length == 0,
                (bminX >> 4) - BBOX_MARGIN_CHUNKS, (bmaxX >> 4) + BBOX_MARGIN_CHUNKS,
                (bminZ >> 4) - BBOX_MARGIN_CHUNKS, (bmaxZ >> 4) + BBOX_MARGIN_CHUNKS);
    }

    /** @return the patch's canonical chunk (min packed long), or {@link #WILD}. */
    public long regionOf(int cx, int cz) {
        // Out-of-box and empty checks skip the memo entirely, so such chunks never occupy memo
        // entries.
        if (empty || cx < minCx || cx > maxCx || cz < minCz || cz > maxCz) return WILD;
        long start = pack(cx, cz);
        Long memoized = memo.get(start);
        if (memoized != null) return memoized;
        // Network chunks are never memoized; each lookup on one re-queries ZonePaint.
        if (isNetwork(cx, cz)) return WILD;

        // Bounded flood fill over AREA chunks; saturate to WILD at the first chunk past the cap.
        Set<Long> visited = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);
        long canonical = start;
        boolean wild = false;
        int mnx = cx, mxx = cx, mnz = cz, mxz = cz;

        outer:
        while (!queue.isEmpty()) {
            long p = queue.pollFirst();
            int px = unpackX(p), pz = unpackZ(p);
            for (int d = 0; d < 4; d++) {
                int ox = px + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int oz = pz + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (ox < minCx || ox > maxCx || oz < minCz || oz > maxCz) {
                    // The patch reaches past the bbox, so it is open wild land.
                    wild = true;
                    // Abandoning mid-flood still memoizes every chunk visited so far as WILD, so
                    // the whole partial patch is answered without reflooding.
                    break outer;
                }
                if (isNetwork(ox, oz)) continue;
                long o = pack(ox, oz);
                if (!visited.add(o)) continue;
                mnx = Math.min(mnx, ox); mxx = Math.max(mxx, ox);
                mnz = Math.min(mnz, oz); mxz = Math.max(mxz, oz);
                // Span counts cells inclusive minus one: chunks 0 through 97 give 97 and exceed
                // the cap of 96.
                if (mxx - mnx > MAX_REGION_SPAN_CHUNKS || mxz - mnz > MAX_REGION_SPAN_CHUNKS) {
                    wild = true;
                    break outer;
                }
                // The minimum packed long is independent of which member started the flood, so
                // every chunk of a patch maps to the same id.
                if (o < canonical) canonical = o;
                queue.addLast(o);
            }
        }
        long result = wild ? WILD : canonical;
        // Checked before inserting, so the memo can briefly exceed the limit by one flood's worth
        // of chunks.
        if (memo.size() > MEMO_LIMIT) memo.clear();
        for (long v : visited) memo.put(v, result);
        return result;
    }

    /** Center of the region's canonical chunk at the given height. */
    public static BlockPos canonicalBlockPos(long region, int y) {
        // Shifting by 4 and adding 8 gives the block at the chunk's middle: chunk 3 maps to block
        // 56.
        return new BlockPos((unpackX(region) << 4) + 8, y, (unpackZ(region) << 4) + 8);
    }

    private boolean isNetwork(int cx, int cz) {
        // Anything ZonePaint does not classify as AREA is part of the network.
        return ZonePaint.hitAt(cx, cz, cityX, cityZ, rax, raz, rbx, rbz).category()
                != ZonePaint.Category.AREA;
    }

    private static long pack(int cx, int cz) {
        // Masking cx keeps a negative x from sign-extending into the z half; z occupies the high
        // 32 bits, so ordering compares z before x.
        return ((long) cz << 32) | (cx & 0xFFFFFFFFL);
    }

    private static int unpackX(long p) {
        return (int) p;
    }

    private static int unpackZ(long p) {
        return (int) (p >> 32);
    }
}
