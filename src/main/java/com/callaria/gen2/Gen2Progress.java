package com.callaria.gen2;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Shared progress state for the road network build, read by the heartbeat log line. Tracks surveying,
 * planning and drawing.
 */
public final class Gen2Progress {
    private Gen2Progress() {}

    /**
     * PLANNED and IN_FLIGHT change as each edge starts and finishes, so they are atomics; fields
     * written whole and only read elsewhere are volatile.
     */
    private static final AtomicInteger PLANNED = new AtomicInteger();
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    private static volatile int total;
    /**
     * Empty rather than null, so the status line can test it with isEmpty.
     */
    private static volatile String currentEdge = "";

    /** What the build is doing right now, in words a player understands. */
    public enum Phase {
        IDLE("idle"),
        SURVEYING("surveying settlements"),
        GRAPH("building the road graph"),
        PLANNING("planning roads"),
        DRAWING("drawing roads");

        private final String label;

        Phase(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private static volatile Phase phase = Phase.IDLE;

    private static final AtomicInteger SETTLEMENTS = new AtomicInteger();
    private static final AtomicInteger CHUNKS_DRAWN = new AtomicInteger();
    private static final AtomicLong SURVEY_NANOS = new AtomicLong();
    private static final AtomicLong PLAN_NANOS = new AtomicLong();

    /** The main gate for the Gen 2 build. */
    private static volatile boolean armed;

    /** The body-shaping flag, separate from {@link #armed}; it only counts while the run is armed. */
    private static volatile boolean shaping;

    /**
     * Clearing this also turns off shapingArmed without touching the shaping flag.
     */
    public static void setArmed(boolean value) {
        armed = value;
    }

    public static boolean gen2Armed() {
        return armed;
    }

    public static void setShaping(boolean value) {
        shaping = value;
    }

    public static boolean shapingArmed() {
        // Off unless the run is armed, so a leftover shaping flag has no effect.
        return armed && shaping;
    }

    /** The current road network revision; starts at 1. */
    private static volatile int networkRevision = 1;

    /**
     * Stored as given, with no check that it only goes up.
     */
    public static void setNetworkRevision(int value) {
        networkRevision = value;
    }

    public static int networkRevision() {
        return networkRevision;
    }

    /** True while a stop is unwinding the build. */
    private static volatile boolean stopping;

    public static void markStopping() {
        stopping = true;
    }

    public static void clearStopping() {
        stopping = false;
    }

    public static boolean stopping() {
        return stopping;
    }

    /**
     * True on Distant Horizons' own threads. Checked by thread name, so this compiles whether or not DH
     * is installed.
     */
    public static boolean isDhThread() {
        // Any thread whose name starts with "DH-" counts, whatever started it.
        return Thread.currentThread().getName().startsWith("DH-");
    }

    public static void setPhase(Phase next) {
        phase = next;
    }

    public static Phase phase() {
        return phase;
    }

    public static void noteSurvey(int settlements, long nanos) {
        SETTLEMENTS.addAndGet(settlements);
        SURVEY_NANOS.addAndGet(nanos);
    }

    public static void noteChunkDrawn() {
        CHUNKS_DRAWN.incrementAndGet();
    }

    public static void notePlanNanos(long nanos) {
        PLAN_NANOS.addAndGet(nanos);
    }

    /**
     * A later, smaller announcement never lowers the total within one run; only reset clears it.
     */
    public static void announceTotal(int edges) {
        // Keeps the largest total announced.
        if (edges > total) total = edges;
    }

    /**
     * A second call before finishEdge overwrites currentEdge, so only the most recently started
     * edge shows.
     */
    static void startEdge(SettlementGraph.Edge edge) {
        IN_FLIGHT.incrementAndGet();
        currentEdge =
                edge.a().x() + "," + edge.a().z() + " -> " + edge.b().x() + "," + edge.b().z();
    }

    /**
     * Each startEdge must be matched by exactly one call here, or IN_FLIGHT never returns to zero
     * and active stays true.
     */
    static void finishEdge() {
        IN_FLIGHT.decrementAndGet();
        PLANNED.incrementAndGet();
    }

    /**
     * Leaves the armed, shaping, stopping and revision flags as they are; only counters, phase and
     * the current edge are cleared.
     */
    public static void reset() {
        PLANNED.set(0);
        IN_FLIGHT.set(0);
        total = 0;
        currentEdge = "";
        phase = Phase.IDLE;
        SETTLEMENTS.set(0);
        CHUNKS_DRAWN.set(0);
        SURVEY_NANOS.set(0);
        PLAN_NANOS.set(0);
    }

    /** True while edges are in flight or not all announced edges have been planned. */
    public static boolean active() {
        // With no total announced, active depends only on edges in flight.
        return IN_FLIGHT.get() > 0 || (total > 0 && PLANNED.get() < total);
    }

    /**
     * The heartbeat line, or {@code null} when nothing is in progress and the phase is idle. Reads only
     * volatile and atomic state, so it can be called from any thread.
     */
    public static String statusLine() {
        if (!active() && phase == Phase.IDLE) return null;
        int done = PLANNED.get();
        // The shown total is never below done plus in flight; for example, total 5 with 4 done and
        // 3 in flight shows 4/7.
        int t = Math.max(total, done + IN_FLIGHT.get());
        StringBuilder out = new StringBuilder("Routes: ").append(phase.label());
        if (t > 0) out.append(' ').append(done).append('/').append(t);
        // IN_FLIGHT is read again here, so this count may differ from the one used for t.
        if (IN_FLIGHT.get() > 0) out.append(", ").append(IN_FLIGHT.get()).append(" in flight");
        int settlements = SETTLEMENTS.get();
        if (settlements > 0) out.append(", ").append(settlements).append(" settlements");
        int chunks = CHUNKS_DRAWN.get();
        if (chunks > 0) out.append(", ").append(chunks).append(" chunks drawn");
        // Whole milliseconds; under 1 ms of both survey and plan time leaves the timing bracket
        // out.
        long surveyMs = SURVEY_NANOS.get() / 1_000_000L;
        long planMs = PLAN_NANOS.get() / 1_000_000L;
        if (surveyMs > 0 || planMs > 0)
            out.append(" [survey ").append(surveyMs).append("ms, plan ").append(planMs).append("ms]");
        // The edge is only shown during planning, since after that it would be stale.
        if (!currentEdge.isEmpty() && phase == Phase.PLANNING)
            out.append(" (").append(currentEdge).append(')');
        return out.toString();
    }

    /** The last line the heartbeat wrote to the log. */
    private static volatile String lastPrinted = "";

    /** Writes the status line to the given logger. */
    public static void heartbeat(Logger logger) {
        String line = statusLine();
        // Skip a line identical to the last one — nothing new happened, so repeating it is noise.
        if (line == null || line.equals(lastPrinted)) return;
        // Not atomic with the check above; two concurrent heartbeats can both log the same line.
        lastPrinted = line;
        logger.info("[Routes] {}", line);
    }
}
