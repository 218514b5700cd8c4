package com.callaria.gen2;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Carves the map into <em>pockets</em>: every connected run of unpainted chunks,
 * bounded by painted chunks, is a piece of empty ground. Runs that are too large
 * count as open ground, runs that are too small as fragments; only the rest are
 * pockets.
 *
 * Painted chunks come from the {@code painted} map; per-chunk {@code overrides}
 * take precedence over it, and an override of {@code -1} marks the chunk as
 * unpainted.
 */
public final class Gen2Areas {

    /** Sentinel region key for chunks that belong to no pocket. */
    public static final long WILD = Long.MIN_VALUE;

    /** Pockets bigger than this are open ground, not enclosed gaps; also bounds the flood fill. */
    private static final int MAX_POCKET_CHUNKS = 4096;
    /** Pockets smaller than this are fragments, not real gaps. */
    private static final int MIN_POCKET_CHUNKS = 12;

    /** Half-width of a square big enough to hold a pocket of more than {@link #MAX_POCKET_CHUNKS} chunks. */
    private static final int PAINT_REACH = (int) Math.ceil((Math.sqrt(MAX_POCKET_CHUNKS + 1) - 1) / 2);
    /** Coarse-grid spacing for the paint-proximity bitmap (see {@link #paintWithinReach}). */
    private static final int COARSE = PAINT_REACH;

    private final Map<Long, Byte> painted;    // chunkLong -> kind
    private final Map<Long, Byte> overrides;  // chunkLong -> kind, hand-marks; wins
    private final Map<Long, Long> regionCache = new HashMap<>();
    /** Coarse-cell bitmap of paint, for the proximity guard; built lazily on first use. */
    private Set<Long> paintedCells;
    /** Whether any flood fill has run into open ground. */
    private boolean sawOpenGround;

    public Gen2Areas(Map<Long, Byte> painted) {
        this(painted, Map.of());
    }

    /**
     * @param overrides chunkLong-&gt;kind hand-marks; {@code -1} erases the
     *                  chunk so it counts as unpainted.
     */
    public Gen2Areas(Map<Long, Byte> painted, Map<Long, Byte> overrides) {
        this.painted = painted;
        this.overrides = overrides;
    }

    private boolean isPainted(long chunkPos) {
        Byte over = overrides.get(chunkPos);
        // An override always wins over the painted map: -1 erases the chunk, and any other value
        // paints it even if the painted map has no entry for it.
        return over != null ? over.byteValue() != -1 : painted.containsKey(chunkPos);
    }

    /**
     * The chunk at the centre of the pocket holding the given chunk: the pocket
     * chunk at its rounded centroid, else the pocket chunk nearest to that
     * centroid. {@code null} when the chunk is painted, or its unpainted run is
     * open ground or too small to be a pocket.
     */
    public synchronized Long pocketCenter(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (isPainted(key)) return null;
        Set<Long> visited = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        visited.add(key); queue.add(key);
        while (!queue.isEmpty()) {
            // The check runs before each poll and counts queued chunks too, so the fill gives up
            // as soon as more than MAX_POCKET_CHUNKS unpainted chunks are reached.
            if (visited.size() > MAX_POCKET_CHUNKS) return null;
            ChunkPos cp = new ChunkPos(queue.poll());
            int cx = cp.x, cz = cp.z;
            for (long n : new long[] {ChunkPos.asLong(cx + 1, cz), ChunkPos.asLong(cx - 1, cz),
                    ChunkPos.asLong(cx, cz + 1), ChunkPos.asLong(cx, cz - 1)}) {
                if (isPainted(n)) continue;
                if (visited.add(n)) queue.add(n);
            }
        }
        // Runs smaller than MIN_POCKET_CHUNKS are fragments and have no centre.
        if (visited.size() < MIN_POCKET_CHUNKS) return null;
        long sx = 0, sz = 0;
        for (long v : visited) { ChunkPos cp = new ChunkPos(v); sx += cp.x; sz += cp.z; }
        // The centroid is the rounded mean, e.g. x values 0,1,2,3 average 1.5, which rounds to 2.
        int mx = (int) Math.round((double) sx / visited.size());
        int mz = (int) Math.round((double) sz / visited.size());
        long centroid = ChunkPos.asLong(mx, mz);
        // In a ring-shaped or bent pocket the centroid can land on painted ground or outside the
        // run, so membership must be checked.
        if (visited.contains(centroid)) return centroid;
        // Centroid is outside the pocket: nearest pocket chunk to it is a safe, deterministic start.
        long best = key;
        long bestD = Long.MAX_VALUE;
        for (long v : visited) {
            ChunkPos cp = new ChunkPos(v);
            long dx = cp.x - mx, dz = cp.z - mz;
            // Squared distance is enough for ranking and avoids a square root; longs keep the
            // products from overflowing.
            long d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = v; }
        }
        return best;
    }

    /** Whether painted ground lies in the chunk's coarse cell or one of its eight neighbours. */
    private boolean paintWithinReach(int chunkX, int chunkZ) {
        // Built once from both maps; later changes to painted or overrides are not reflected in
        // the bitmap.
        if (paintedCells == null) {
            paintedCells = new HashSet<>();
            for (long v : painted.keySet()) paintedCells.add(coarse(v));
            for (Map.Entry<Long, Byte> ov : overrides.entrySet()) {
                if (ov.getValue().byteValue() != -1) paintedCells.add(coarse(ov.getKey()));
            }
        }
        // With no paint anywhere, nothing can be within reach.
        if (paintedCells.isEmpty()) return false;
        // floorDiv keeps negative coordinates in the right cell, e.g. chunk -1 falls in cell -1,
        // not cell 0.
        int cx = Math.floorDiv(chunkX, COARSE), cz = Math.floorDiv(chunkZ, COARSE);
        // With 32-chunk cells, the 3x3 block covers at least 32 chunks of paint in every direction
        // from the chunk.
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if (paintedCells.contains(ChunkPos.asLong(cx + dx, cz + dz))) return true;
        return false;
    }

    /**
     * Maps a chunk to its coarse cell, e.g. chunk (70, -5) goes to cell (2, -1) with COARSE 32.
     */
    private static long coarse(long chunkPos) {
        return ChunkPos.asLong(Math.floorDiv(ChunkPos.getX(chunkPos), COARSE),
                Math.floorDiv(ChunkPos.getZ(chunkPos), COARSE));
    }

    /**
     * The pocket identity of a chunk: the flood-fill's minimum chunk-long, so
     * every chunk of a pocket gets the same stable key.
     * Painted chunks return {@link #WILD}. Only unpainted runs that close into a
     * pocket of at least {@link #MIN_POCKET_CHUNKS} and at most
     * {@link #MAX_POCKET_CHUNKS} chunks return a region; open ground and
     * fragments return {@link #WILD}.
     */
    public synchronized long regionOf(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (isPainted(key)) return WILD;
        // Every chunk of an earlier fill, pocket or not, is cached, so each run is flooded at most
        // once.
        Long cached = regionCache.get(key);
        if (cached != null) return cached;
        // Once open ground has been seen, ground far from any paint is not
        // flooded at all; until then every run is flooded normally.
        if (sawOpenGround && !paintWithinReach(chunkX, chunkZ)) return WILD;
        Set<Long> visited = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        visited.add(key); queue.add(key);
        boolean open = false;
        while (!queue.isEmpty()) {
            // Hitting the cap marks the run as open ground, and the visited set is then only the
            // part reached so far.
            if (visited.size() > MAX_POCKET_CHUNKS) { open = true; break; }
            ChunkPos cp = new ChunkPos(queue.poll());
            int cx = cp.x, cz = cp.z;
            for (long n : new long[] {
                    ChunkPos.asLong(cx + 1, cz), ChunkPos.asLong(cx - 1, cz),
                    ChunkPos.asLong(cx, cz + 1), ChunkPos.asLong(cx, cz - 1) }) {
                if (isPainted(n)) continue;
                if (visited.add(n)) queue.add(n);
            }
        }
        // Only the first open run switches on the proximity guard; it never switches off.
        sawOpenGround |= open;
        long region = WILD;
        if (!open && visited.size() >= MIN_POCKET_CHUNKS) {
            long min = Long.MAX_VALUE;
            // The smallest chunk-long of the run is the same whichever chunk the fill started
            // from, so the key is stable.
            for (long v : visited) min = Math.min(min, v);
            region = min;
        }
        // Open and fragment runs cache WILD for every chunk visited, including the
        // partial set of an open run.
        for (long v : visited) regionCache.put(v, region);
        return region;
    }
}
