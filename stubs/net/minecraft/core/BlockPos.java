// Stand-in for Minecraft's BlockPos, written for this project: only what the mod calls.
package net.minecraft.core;

/**
 * An immutable block position. {@link #asLong()} packs it into one long the way Minecraft does:
 * x in the top 26 bits, z in the next 26, y in the low 12, each as two's complement.
 */
public class BlockPos extends Vec3i {
    private static final int BITS_X = 26;
    private static final int BITS_Z = 26;
    private static final int BITS_Y = 12;
    private static final long MASK_X = (1L << BITS_X) - 1L;
    private static final long MASK_Y = (1L << BITS_Y) - 1L;
    private static final long MASK_Z = (1L << BITS_Z) - 1L;
    private static final int OFFSET_Z = BITS_Y;
    private static final int OFFSET_X = BITS_Y + BITS_Z;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block that contains the point (each coordinate floored). */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Position position) {
        return containing(position.x(), position.y(), position.z());
    }

    public static long asLong(int x, int y, int z) {
        return ((x & MASK_X) << OFFSET_X) | ((z & MASK_Z) << OFFSET_Z) | (y & MASK_Y);
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    /** The position packed by {@link #asLong()}. */
    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static int getX(long packed) {
        // Shift the field to the top, then back down arithmetically so the sign carries.
        return (int) (packed << (64 - OFFSET_X - BITS_X) >> (64 - BITS_X));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - OFFSET_Z - BITS_Z) >> (64 - BITS_Z));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? immutable() : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos above() {
        return relative(Direction.UP, 1);
    }

    public BlockPos above(int n) {
        return relative(Direction.UP, n);
    }

    public BlockPos below() {
        return relative(Direction.DOWN, 1);
    }

    public BlockPos below(int n) {
        return relative(Direction.DOWN, n);
    }

    public BlockPos north() {
        return relative(Direction.NORTH, 1);
    }

    public BlockPos south() {
        return relative(Direction.SOUTH, 1);
    }

    public BlockPos east() {
        return relative(Direction.EAST, 1);
    }

    public BlockPos west() {
        return relative(Direction.WEST, 1);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    /** {@code n} steps towards {@code direction}. */
    public BlockPos relative(Direction direction, int n) {
        return offset(direction.getStepX() * n, direction.getStepY() * n, direction.getStepZ() * n);
    }

    /** This position as a plain (never mutable) BlockPos. */
    public BlockPos immutable() {
        return this;
    }

    /** A BlockPos whose coordinates can be changed in place, for scanning loops. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
