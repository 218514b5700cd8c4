package com.callaria.route;

/**
 * Pure zone-hit logic for in-world road painting and negative painting.
 *
 * <p>Carries <b>no Minecraft dependency</b> and is unit-testable without a server.
 */
public final class ZonePaint {
	/** Block radius of a city zone (6 * 16 = 96). */
	public static final int CITY_RADIUS = 96;
	/** City core radius (3 * 16 = 48). */
	public static final int CITY_CORE = 48;
	/** Half-width of a route zone in blocks. */
	public static final int ROUTE_HALF = 28;

	/**
	 * Squared radii are compared against squared distances, so no square root is taken; the long
	 * cast keeps the product out of int range.
	 */
	private static final long CITY_R2 = (long) CITY_RADIUS * CITY_RADIUS;
	private static final long CITY_CORE_R2 = (long) CITY_CORE * CITY_CORE;
	private static final long ROUTE_R2 = (long) ROUTE_HALF * ROUTE_HALF;

	/** What category a paint/erase stroke hits at a chunk. */
	public enum Category { CITY, ROUTE, AREA }

	public record Hit(Category category, int index) {
	}

	private ZonePaint() {
	}

	/**
	 * Which category a paint stroke hits at a chunk, by block-distance from the
	 * chunk centre: city cores win first, then routes, then city outers. Default
	 * fill is AREA with index -1.
	 */
	public static Hit hitAt(int chunkX, int chunkZ, int[] cityX, int[] cityZ,
							int[] rax, int[] raz, int[] rbx, int[] rbz) {
		// Chunk coordinates shift to block coordinates and add 8 for the chunk centre, so chunk 2
		// maps to block 40.
		int bx = (chunkX << 4) + 8;
		int bz = (chunkZ << 4) + 8;
		// Only cities are looped, so cityZ must be at least as long as cityX; the same holds for
		// the four route arrays against rax.
		for (int i = 0; i < cityX.length; i++) {
			long dx = bx - cityX[i];
			long dz = bz - cityZ[i];
			// The first city whose core covers the point wins, so with overlapping cores the lower
			// index takes it.
			if (dx * dx + dz * dz <= CITY_CORE_R2) return new Hit(Category.CITY, i);
		}
		for (int i = 0; i < rax.length; i++) {
			if (distToSegSq(bx, bz, rax[i], raz[i], rbx[i], rbz[i]) <= ROUTE_R2) {
				return new Hit(Category.ROUTE, i);
			}
		}
		// The outer city ring is checked last, so a route passing within 28 blocks wins over a
		// city's outer ring but never over its core.
		for (int i = 0; i < cityX.length; i++) {
			long dx = bx - cityX[i];
			long dz = bz - cityZ[i];
			if (dx * dx + dz * dz <= CITY_R2) return new Hit(Category.CITY, i);
		}
		return new Hit(Category.AREA, -1);
	}

	/** Squared block-distance from a point to a segment (double math, truncated). */
	static long distToSegSq(int px, int pz, int ax, int az, int bx, int bz) {
		double dx = bx - ax, dz = bz - az;
		double lenSq = dx * dx + dz * dz;
		// A zero-length segment is treated as its start point instead of dividing by zero.
		double t = lenSq <= 0 ? 0 : ((px - ax) * dx + (pz - az) * dz) / lenSq;
		// Clamping t to 0..1 measures the distance to the nearest endpoint when the projection
		// falls outside the segment.
		t = Math.max(0, Math.min(1, t));
		double cx = ax + t * dx, cz = az + t * dz;
		double ex = px - cx, ez = pz - cz;
		// The cast truncates, so 784.9 becomes 784 and still counts as inside a route half-width
		// of 28.
		return (long) (ex * ex + ez * ez);
	}
}
