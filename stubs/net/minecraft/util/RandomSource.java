// Stand-in for Minecraft's RandomSource, written for this project: only what the mod calls.
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A seeded pseudo-random source. {@link #create(long)} gives a reproducible sequence for the
 * seed; {@link #create()} seeds from the clock. Not thread-safe.
 */
public interface RandomSource {
    static RandomSource create() {
        return new SplitMixRandom(SplitMixRandom.clockSeed());
    }

    static RandomSource create(long seed) {
        return new SplitMixRandom(seed);
    }

    /** Uniform in [0, bound); bound must be positive. */
    int nextInt(int bound);

    boolean nextBoolean();

    /** Uniform in [0, 1). */
    float nextFloat();

    /** Uniform in [0, 1). */
    double nextDouble();
}

/** The SplitMix64 generator: a 64-bit state stepped by a fixed odd constant, then mixed. */
final class SplitMixRandom implements RandomSource {
    private static final AtomicLong SEED_COUNTER = new AtomicLong(0x5DEECE66DL);

    private long state;

    SplitMixRandom(long seed) {
        this.state = seed;
    }

    /** The clock mixed with a counter, so seeds taken in quick succession still differ. */
    static long clockSeed() {
        return System.nanoTime() ^ SEED_COUNTER.getAndAdd(0x9E3779B97F4A7C15L);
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

    @Override
    public boolean nextBoolean() {
        return nextBits() < 0;
    }

    @Override
    public float nextFloat() {
        return (nextBits() >>> 40) * 0x1.0p-24F;
    }

    @Override
    public double nextDouble() {
        return (nextBits() >>> 11) * 0x1.0p-53;
    }
}
