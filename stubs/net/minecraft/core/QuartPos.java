// Stand-in for Minecraft's QuartPos, written for this project: only what the mod calls.
package net.minecraft.core;

/** Quart coordinates: one quart is 4 blocks, the grid biomes are sampled on. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
