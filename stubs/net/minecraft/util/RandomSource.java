// Stand-in for Minecraft's RandomSource, written for this project: only what the mod calls.
package net.minecraft.util;

/**
 * A seeded pseudo-random source. {@link #create(long)} gives a reproducible sequence for the
 * seed. Not thread-safe.
 */
public interface RandomSource {
    static RandomSource create(long seed) {
        // This is SplitMix64, so for the same seed the sequence differs from the game's.
        return new SplitMixRandom(seed);
    }

    /** Uniform in [0, bound); bound must be positive. */
    int nextInt(int bound);
}

/** The SplitMix64 generator: a 64-bit state stepped by a fixed odd constant, then mixed. */
final class SplitMixRandom implements RandomSource {
    private long state;

    SplitMixRandom(long seed) {
        this.state = seed;
    }

    private long nextBits() {
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        // Rejection sampling keeps the result uniform for bounds that do not divide 2^31.
        int bits;
        int value;
        do {
            bits = (int) (nextBits() >>> 33);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }
}
