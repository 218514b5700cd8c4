// Stand-in for Minecraft's LevelChunkSection, written for this project: the stand-in game's block storage.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks of one 16x16x16 cube of a chunk: a palette of the states it holds and, per block,
 * an index into the palette packed into longs with as few bits as the palette needs (none when
 * the palette has one entry). The palette only grows. Reads and writes are synchronized, so
 * other threads may read while the server writes.
 */
public final class LevelChunkSection {

    public static final int SIZE = 16 * 16 * 16;

    private BlockState[] palette;
    private int bits;
    private long[] data;
    private int nonAirCount;

    /** A section made of one state. */
    public LevelChunkSection(BlockState fill) {
        this.palette = new BlockState[] {fill};
        this.bits = 0;
        this.data = null;
        this.nonAirCount = fill.isAir() ? 0 : SIZE;
    }

    /**
     * A section from a palette and one palette index per block (index {@code y << 8 | z << 4 | x});
     * palette entries that no block uses are dropped.
     */
    public LevelChunkSection(BlockState[] states, int[] indices) {
        int[] remap = new int[states.length];
        java.util.Arrays.fill(remap, -1);
        int used = 0;
        for (int i = 0; i < SIZE; i++) {
            int s = indices[i];
            if (remap[s] < 0) remap[s] = used++;
        }
        BlockState[] compact = new BlockState[used];
        for (int s = 0; s < states.length; s++) {
            if (remap[s] >= 0) compact[remap[s]] = states[s];
        }
        this.palette = compact;
        this.bits = bitsFor(used);
        this.data = bits == 0 ? null : new long[longsFor(bits)];
        for (int i = 0; i < SIZE; i++) {
            int p = remap[indices[i]];
            if (bits > 0) write(data, bits, i, p);
            if (!compact[p].isAir()) nonAirCount++;
        }
    }

    /** A section read back from its palette and packed indices (as {@link #packedData()} gives them). */
    public static LevelChunkSection fromPacked(BlockState[] palette, long[] packed) {
        LevelChunkSection section = new LevelChunkSection(palette[0]);
        section.palette = palette.clone();
        section.bits = bitsFor(palette.length);
        section.data = section.bits == 0 ? null : packed.clone();
        section.nonAirCount = 0;
        for (int i = 0; i < SIZE; i++) {
            if (!section.palette[section.index(i)].isAir()) section.nonAirCount++;
        }
        return section;
    }

    /**
     * This is the smallest width that fits the palette; for example, 5 entries give 3 bits.
     * Minecraft's block storage uses at least 4 bits and switches to the global registry above 8.
     */
    private static int bitsFor(int paletteSize) {
        return paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    }

    private static int longsFor(int bits) {
        int perLong = 64 / bits;
        return (SIZE + perLong - 1) / perLong;
    }

    private static void write(long[] data, int bits, int i, int value) {
        int perLong = 64 / bits;
        int shift = (i % perLong) * bits;
        long mask = ((1L << bits) - 1) << shift;
        int at = i / perLong;
        data[at] = (data[at] & ~mask) | ((long) value << shift);
    }

    private int index(int i) {
        if (bits == 0) return 0;
        int perLong = 64 / bits;
        return (int) ((data[i / perLong] >>> ((i % perLong) * bits)) & ((1L << bits) - 1));
    }

    /** The state at local coordinates (0..15 each). */
    public synchronized BlockState getBlockState(int x, int y, int z) {
        return palette[index((y << 8) | (z << 4) | x)];
    }

    /** Sets the state at local coordinates and returns the one it replaced. */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = (y << 8) | (z << 4) | x;
        BlockState old = palette[index(i)];
        if (old == state) return old;
        int p = paletteIndex(state);
        if (bits > 0) write(data, bits, i, p);
        if (old.isAir() && !state.isAir()) nonAirCount++;
        else if (!old.isAir() && state.isAir()) nonAirCount--;
        return old;
    }

    /** The palette index of {@code state}, adding it (and widening the indices) when it is new. */
    private int paletteIndex(BlockState state) {
        for (int p = 0; p < palette.length; p++) {
            if (palette[p] == state) return p;
        }
        int p = palette.length;
        BlockState[] grown = java.util.Arrays.copyOf(palette, p + 1);
        grown[p] = state;
        int newBits = bitsFor(grown.length);
        if (newBits != bits) {
            long[] widened = new long[longsFor(newBits)];
            for (int i = 0; i < SIZE; i++) write(widened, newBits, i, index(i));
            data = widened;
            bits = newBits;
        }
        palette = grown;
        return p;
    }

    /** True when every block of the section is air. */
    public synchronized boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    /** The palette, in index order. */
    public synchronized BlockState[] palette() {
        return palette.clone();
    }

    /** The packed palette indices; empty when the palette has one entry. */
    public synchronized long[] packedData() {
        return data == null ? new long[0] : data.clone();
    }

    /** An all-air section. */
    public static LevelChunkSection empty() {
        return new LevelChunkSection(Blocks.AIR.defaultBlockState());
    }
}
