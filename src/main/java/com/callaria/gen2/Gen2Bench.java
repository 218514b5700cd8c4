package com.callaria.gen2;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Coarse wall-clock bench for the gen2 pipeline.
 *
 * <p>Off by default: {@link #start()} returns {@code 0} while not recording and
 * {@link #stop} ignores a {@code 0} token. Percentages are relative to the wall
 * time passed to {@link #stageReport} and are indicative, not additive.
 */
public final class Gen2Bench {

    /** Pipeline stages. */
    public enum Stage {
        SUPERCELL,
        PLAN,
        BEARDIFIER,
        DRAWER,
        SIGNS,
        CANDIDATE,
        LANDMARK
    }

    private static final Stage[] STAGES = Stage.values();
    /**
     * Atomic counters let stages on different threads call stop concurrently without losing
     * updates.
     */
    private static final AtomicLong[] NANOS = new AtomicLong[STAGES.length];
    private static final AtomicLong[] CALLS = new AtomicLong[STAGES.length];
    /**
     * Volatile so a toggle on one thread is seen by the stage openers on other threads.
     */
    private static volatile boolean recording;

    static {
        for (int i = 0; i < STAGES.length; i++) {
            NANOS[i] = new AtomicLong();
            CALLS[i] = new AtomicLong();
        }
    }

    private Gen2Bench() {}

    /** Toggle recording. */
    public static void setRecording(boolean value) {
        recording = value;
    }

    public static boolean recording() {
        return recording;
    }

    /** Stage opener: the clock while recording, {@code 0} otherwise so the whole bracket is free. */
    public static long start() {
        return recording ? System.nanoTime() : 0L;
    }

    /** Stage closer; a {@code 0} token (recording off at {@link #start}) is a no-op. */
    public static void stop(Stage stage, long t0) {
        // A zero token means recording was off when the stage opened, so neither time nor call
        // count is added.
        if (t0 == 0) return;
        NANOS[stage.ordinal()].addAndGet(System.nanoTime() - t0);
        CALLS[stage.ordinal()].incrementAndGet();
    }

    /** Drop all counters. */
    public static void reset() {
        for (int i = 0; i < STAGES.length; i++) {
            NANOS[i].set(0);
            CALLS[i].set(0);
        }
    }

    /** Stages sorted by time spent, one line each; a single note line when nothing fired. */
    public static String stageReport(long wallNs) {
        StringBuilder sb = new StringBuilder();
        Integer[] order = new Integer[STAGES.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorts indices by total nanos, largest first, so the report leads with the costliest
        // stage.
        Arrays.sort(order, (a, b) -> Long.compare(NANOS[b].get(), NANOS[a].get()));
        for (int i : order) {
            long ns = NANOS[i].get();
            long calls = CALLS[i].get();
            // Stages that never fired are left out rather than shown as zero rows.
            if (calls == 0) continue;
            // Percentages use the caller's wall time and are left at 0 when it is not positive, so
            // no division by zero occurs.
            sb.append(String.format("%n  %-12s %8.1f ms  %5.1f%%  %6d calls  %7.2f ms/call",
                    STAGES[i].name().toLowerCase(Locale.ROOT),
                    ns / 1e6,
                    wallNs > 0 ? ns * 100.0 / wallNs : 0.0,
                    calls,
                    ns / 1e6 / calls));
        }
        // An empty builder means no stage recorded a call since the last reset.
        if (sb.length() == 0) sb.append(String.format(
                "%n  (no gen2 stage ran — already-generated chunks, or the engine is disarmed)"));
        return sb.toString();
    }
}
