// Stand-in for Minecraft's Util, written for this project: only what the mod calls.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock (not wall time). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
