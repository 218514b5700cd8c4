// Part of the stand-in game, not a Minecraft class: the overworld's height and climate fields.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/**
 * The stand-in overworld's shape, made from the seed with octaves of value noise: a surface
 * height per column (continents with coasts and some sea, plains, hills and mountain ranges;
 * land is favoured within a couple of thousand blocks of the origin), a temperature and a
 * humidity field. {@link #router()} and {@link #sampler()} hand them to the game as density
 * functions.
 */
public final class StandInTerrain {

    /** Surface height of the ocean floor where the continent field is lowest. */
    private static final double DEEP_FLOOR = 30;

    private final long seed;
    private final Density density = new Density();

    public StandInTerrain(long seed) {
        this.seed = seed;
    }

    /** The terrain density and climate of this seed, as a world's random state. */
    public RandomState randomState() {
        return new RandomState(router(), sampler());
    }

    public NoiseRouter router() {
        return new NoiseRouter(density);
    }

    public Climate.Sampler sampler() {
        return new Climate.Sampler(
                ctx -> temperature(ctx.blockX(), ctx.blockZ()),
                ctx -> humidity(ctx.blockX(), ctx.blockZ()),
                ctx -> density.surfaceHeight(ctx.blockX(), ctx.blockZ()) - ctx.blockY());
    }

    /**
     * The surface height at a column: blocks below it are solid. Real-valued; the top solid
     * block is {@code ceil(h) - 1}.
     */
    public double surfaceHeight(int x, int z) {
        double c = continentalness(x, z);
        double base = piecewise(c);
        // Inland weight: flat beaches at the coast, full relief from a little way inland.
        double land = smoothstep(0.04, 0.3, c);
        double hilly = smoothstep(-0.2, 0.45, fbm(salt(3), x, z, 700, 3));
        double hills = hilly * 34 * (0.5 + 0.5 * fbm(salt(4), x, z, 260, 3));
        double mountain = smoothstep(0.28, 0.62, fbm(salt(5), x, z, 1100, 3));
        double peaks = mountain * (55 + 45 * (0.5 + 0.5 * fbm(salt(6), x, z, 160, 3)));
        double detail = fbm(salt(7), x, z, 48, 2) * (1.5 + 2.5 * land);
        return base + land * (hills + peaks) + detail;
    }

    /** Land versus sea, about -1..1: below 0 is sea floor, above it land. */
    public double continentalness(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        double nearOrigin = Math.max(0, 1 - r / 3000);
        return fbm(salt(1), x, z, 1800, 4) * 1.6 + 0.7 * nearOrigin * nearOrigin;
    }

    /** Temperature, about -1 (frozen) .. 1 (hot). */
    public double temperature(int x, int z) {
        return clamp(fbm(salt(8), x, z, 1500, 3) * 1.6);
    }

    /** Humidity, about -1 (dry) .. 1 (wet). */
    public double humidity(int x, int z) {
        return clamp(fbm(salt(9), x, z, 1100, 3) * 1.8);
    }

    /** Ground height from the continent field: sea floor, coast at sea level, rising inland. */
    private static double piecewise(double c) {
        if (c < -0.4) return DEEP_FLOOR;
        if (c < -0.1) return lerp((c + 0.4) / 0.3, DEEP_FLOOR, 50);
        if (c < 0) return lerp((c + 0.1) / 0.1, 50, 61);
        if (c < 0.06) return lerp(c / 0.06, 61, 64.5);
        if (c < 0.3) return lerp((c - 0.06) / 0.24, 64.5, 69);
        return 69 + Math.min(c - 0.3, 0.7) * 12;
    }

    /**
     * The terrain as a density at {@code depth} blocks below the surface, as the router hands it
     * to density scans: negative above it, falling gently, and from just under the surface above
     * 0.4 and rising gently, so that the first block below the surface is already past the
     * 0.390625 a density scan takes for solid ground.
     */
    public static double densityAtDepth(double depth) {
        return depth > 0 ? 0.4 + depth * 0.05 : depth * 0.05;
    }

    /**
     * The terrain as the chunk fill reads it (the game's final density): the same surface, but
     * 0.05 per block on both sides of it with no step, so density a structure or a road adds
     * moves the ground near the surface by as many blocks either way (a few tenths raise open
     * ground or cut into solid ground by several blocks).
     */
    public static double fillDensityAtDepth(double depth) {
        return depth * 0.05;
    }

    /** The terrain density; {@link #surfaceHeight} gives its zero per column. */
    public final class Density implements DensityFunction {

        /** The last column asked for, per thread: a density scan reads one column many times. */
        private final ThreadLocal<double[]> lastColumn = ThreadLocal.withInitial(() -> new double[] {Double.NaN, 0, 0});

        public double surfaceHeight(int x, int z) {
            double[] last = lastColumn.get();
            if (last[1] == x && last[2] == z && !Double.isNaN(last[0])) return last[0];
            double h = StandInTerrain.this.surfaceHeight(x, z);
            last[0] = h;
            last[1] = x;
            last[2] = z;
            return h;
        }

        @Override
        public double compute(FunctionContext context) {
            return densityAtDepth(surfaceHeight(context.blockX(), context.blockZ()) - context.blockY());
        }
    }

    // --- value noise ---------------------------------------------------------------------------

    private long salt(int field) {
        return mix(seed + field * 0x9E3779B97F4A7C15L);
    }

    /** Octaves of value noise, the first of {@code wavelength} blocks; about -1..1, mostly -0.5..0.5. */
    private static double fbm(long salt, int x, int z, double wavelength, int octaves) {
        double sum = 0, amplitude = 1, total = 0;
        double frequency = 1 / wavelength;
        for (int o = 0; o < octaves; o++) {
            // Each octave is shifted so lattice points of different octaves don't line up.
            sum += amplitude * valueNoise(salt + o * 0x632BE59BD9B4E019L,
                    x * frequency + o * 0.318, z * frequency - o * 0.537);
            total += amplitude;
            amplitude *= 0.5;
            frequency *= 2;
        }
        return sum / total;
    }

    private static double valueNoise(long salt, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = fade(x - ix), fz = fade(z - iz);
        double a = lattice(salt, ix, iz), b = lattice(salt, ix + 1, iz);
        double c = lattice(salt, ix, iz + 1), d = lattice(salt, ix + 1, iz + 1);
        return lerp(fz, lerp(fx, a, b), lerp(fx, c, d));
    }

    /** A value in -1..1 for a lattice point. */
    private static double lattice(long salt, int ix, int iz) {
        long h = mix(salt ^ (ix * 0xC2B2AE3D27D4EB4FL) ^ (iz * 0x165667B19E3779F9L));
        return (h >>> 11) * 0x1.0p-52 - 1;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double smoothstep(double edge0, double edge1, double v) {
        double t = Math.max(0, Math.min(1, (v - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v) {
        return Math.max(-1, Math.min(1, v));
    }
}
