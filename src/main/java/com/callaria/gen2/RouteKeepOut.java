package com.callaria.gen2;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * The keep-out claims: circles, by packed block column and radius, that
 * routes stay out of.
 */
public final class RouteKeepOut {
    private RouteKeepOut() {
    }

    /** Packed (x,z) -> radius; immutable snapshot, swapped atomically. */
    private static volatile Map<Long, Integer> claims = Map.of();

    /** The current claims snapshot. */
    public static Map<Long, Integer> claims() {
        return claims;
    }

    /** Whether (x,z) lies within any claim's radius (at least 1). */
    public static boolean covers(final int x, final int z) {
        final Map<Long, Integer> current = claims;
        if (current.isEmpty()) return false;
        for (final Map.Entry<Long, Integer> claim : current.entrySet()) {
            // A radius of 0 or less is treated as 1, so every claim covers at least its centre and
            // neighbours.
            final long r = Math.max(1, claim.getValue());
            final long dx = (long) x - unpackX(claim.getKey()), dz = (long) z - unpackZ(claim.getKey());
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }

    /** Pack a column into the same long {@link Gen2MapState} keys its keep-outs by. */
    public static long pack(final int x, final int z) {
        // Same layout as RoadPositionQuery's chunk key: x in the high word, z in the low word,
        // with the sign of z masked off.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static int unpackX(final long packed) {
        // The arithmetic shift restores a negative x.
        return (int) (packed >> 32);
    }

    public static int unpackZ(final long packed) {
        return (int) packed;
    }

    /** Replace the set with the keep-outs persisted in {@link Gen2MapState}. */
    public static void prime(final ServerLevel world) {
        try {
            // copyOf gives an immutable snapshot, so readers iterating the old map are unaffected.
            claims = Map.copyOf(Gen2MapState.get(world).keepOuts());
        } catch (final Exception e) {
            // When the state cannot be read, there are no claims at all rather than a partial set.
            claims = Map.of();
        }
    }

    /** Reset to no claims. */
    public static void clear() {
        claims = Map.of();
    }

    /**
     * Records a keep-out claim at (x,z) in the world state, republishes the
     * snapshot and drops cached route plans.
     */
    public static void claim(final ServerLevel world, final String modId,
                             final int x, final int z, final int radius) {
        final Gen2MapState state = Gen2MapState.get(world);
        state.markKeepOut(modId, pack(x, z), radius);
        // The new snapshot is built in full before being published through the volatile field.
        claims = Map.copyOf(state.keepOuts());
        RoutePlanner.clearCache();   // plans may now cross the new claim
    }
}
