// Stand-in for Minecraft's DensityFunction, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** A value field over block positions; terrain is solid where the density is positive. */
public interface DensityFunction {

    double compute(FunctionContext context);

    /** A block position to evaluate a density at. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** A single block position. */
    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
