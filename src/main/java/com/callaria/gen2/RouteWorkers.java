package com.callaria.gen2;

import com.callaria.Routes;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Background work for Routes runs on the pool in this class.
 * <ul>
 *   <li>{@link #currentEpoch()} lets work from an earlier server lifetime be skipped. See
 *       {@link #isEpoch}.
 *   <li>Queued background work is priority-ordered by requester. See {@link Role}.
 * </ul>
 */
public final class RouteWorkers {

    /**
     * Who asked for the work. Lower values run first: {@link #DRAWING}, then {@link #PLANNING},
     * then {@link #IDLE}.
     */
    public enum Role {
        DRAWING(10),
        PLANNING(20),
        IDLE(40);

        private final int priority;

        Role(int priority) {
            this.priority = priority;
        }
    }

    // Throttle cadence: after WORK_PERIOD_MS of work a thread sleeps so that it works about
    // IDLE_DUTY_PERCENT of the time, never sleeping longer than MAX_SLEEP_MS.
    private static final long WORK_PERIOD_MS = 50;
    private static final long MAX_SLEEP_MS = 200;
    private static final int IDLE_DUTY_PERCENT = 25;

    private static final AtomicReference<ThreadPoolExecutor> POOL = new AtomicReference<>();
    /**
     * Bumped on both start and stop, so an epoch captured before a stop never matches again, even
     * after the next start.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /** Per-thread start of the current work segment, read by {@link #throttle}. */
    private static final ThreadLocal<Long> WORK_START = ThreadLocal.withInitial(System::currentTimeMillis);

    private RouteWorkers() {}

    // --- lifetime -------------------------------------------------------------------------------

    /** Start of a server lifetime: advances the epoch and rebuilds the pool. */
    public static void onServerStarting() {
        EPOCH.incrementAndGet();
        rebuild();
    }

    public static void onServerStopping() {
        EPOCH.incrementAndGet();
        // Cleared before shutdown so new submissions do not see a dying pool; the next submission
        // rebuilds one lazily through pool().
        ThreadPoolExecutor pool = POOL.getAndSet(null);
        if (pool != null) {
            // Queued tasks run here once: those from the ended lifetime skip their work, and every
            // future completes.
            pool.shutdownNow().forEach(Runnable::run);
        }
    }

    /** The lifetime a unit of work was created under; pass it to {@link #isEpoch}. */
    public static long currentEpoch() {
        return EPOCH.get();
    }

    /** False once the server has stopped or restarted since {@code epoch} was captured. */
    public static boolean isEpoch(long epoch) {
        return EPOCH.get() == epoch;
    }

    // --- submission -----------------------------------------------------------------------------

    /**
     * An {@link Executor} view of the pool, for {@link CompletableFuture#runAsync}. Prefer
     * {@link #runAsync} when you have a {@link Runnable}: unlike a bare pool submission it skips
     * the task if the server lifetime changed before it started.
     */
    public static Executor executor(Role role) {
        return runnable -> execute(role, runnable);
    }

    public static CompletableFuture<Void> runAsync(Role role, Runnable runnable) {
        // Skip the task if the server lifetime changed while it was queued.
        long epoch = currentEpoch();
        return CompletableFuture.runAsync(() -> {
            // The epoch is captured at submission time, so work queued before a stop or restart
            // becomes a no-op rather than touching a new lifetime's state.
            if (!isEpoch(epoch)) {
                return;
            }
            // If the task is skipped the future still completes normally, so callers cannot tell a
            // skipped task from a finished one.
            runnable.run();
        }, executor(role));
    }

    private static void execute(Role role, Runnable runnable) {
        ThreadPoolExecutor pool = pool();
        if (pool == null) {
            return;
        }
        try {
            pool.execute(new PrioritisedTask(role, runnable));
        } catch (RejectedExecutionException ignored) {
            // The pool was shut down concurrently: the task runs here instead, where one from an
            // ended lifetime skips itself, so its future still completes.
            runnable.run();
        }
    }

    // --- throttle -------------------------------------------------------------------------------

    /**
     * Yield a pool thread after a segment of heavy work.
     *
     * <p>Once the current thread has worked for at least {@link #WORK_PERIOD_MS} since its last
     * pause, it sleeps and starts a new segment.
     */
    public static void throttle() {
        long elapsed = System.currentTimeMillis() - WORK_START.get();
        if (elapsed < WORK_PERIOD_MS) {
            return;
        }
        // With these constants: 50 * (100 - 25) / 25 = 150 ms, under the 200 ms cap, so each
        // thread works about 50 ms in every 200. IDLE_DUTY_PERCENT must stay above zero or this
        // divides by zero.
        long sleep = Math.min(MAX_SLEEP_MS, WORK_PERIOD_MS * (100 - IDLE_DUTY_PERCENT) / IDLE_DUTY_PERCENT);
        if (sleep > 0L) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag, so a shutdownNow during the sleep is still visible
                // to the running task.
                Thread.currentThread().interrupt();
            }
        }
        // The new segment starts after the sleep, so time spent sleeping never counts as work.
        WORK_START.set(System.currentTimeMillis());
    }

    /** Starts a new work segment for the current thread. */
    public static void resetThrottle() {
        WORK_START.set(System.currentTimeMillis());
    }

    // --- pool maintenance -----------------------------------------------------------------------

    private static ThreadPoolExecutor pool() {
        ThreadPoolExecutor pool = POOL.get();
        if (pool == null || pool.isShutdown()) {
            // Double-checked under the class lock, the same lock rebuild() holds, so concurrent
            // callers build only one replacement pool.
            synchronized (RouteWorkers.class) {
                pool = POOL.get();
                if (pool == null || pool.isShutdown()) {
                    rebuild();
                    pool = POOL.get();
                }
            }
        }
        return pool;
    }

    private static synchronized void rebuild() {
        ThreadPoolExecutor previous = POOL.get();
        if (previous != null && !previous.isShutdown()) {
            // Running tasks of the old pool are interrupted; queued ones run here, from an ended
            // epoch, so they skip their work and their futures complete.
            previous.shutdownNow().forEach(Runnable::run);
        }
        int threads = threadCount();
        POOL.set(new ThreadPoolExecutor(
                threads, threads, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(), factory()));
        Routes.LOGGER.debug("[Routes gen2] worker pool up: {} threads, epoch {}", threads, EPOCH.get());
    }

    private static int threadCount() {
        // Leaves one core free and caps at four: 8 cores give 4 threads, 2 cores give 1, and 1
        // core still gives 1.
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
    }

    private static ThreadFactory factory() {
        AtomicLong n = new AtomicLong(1);
        return runnable -> {
            Thread thread = new Thread(runnable, "Routes-worker-" + n.getAndIncrement());
            // Daemon threads do not keep the JVM alive if the pool is never shut down.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        };
    }

    /** Order by requester, then by arrival: FIFO within a role so equal work stays in order. */
    private record PrioritisedTask(Role role, Runnable delegate, long sequence)
            implements Runnable, Comparable<PrioritisedTask> {

        private PrioritisedTask(Role role, Runnable delegate) {
            // Sequence numbers are process-wide and increase across pool rebuilds.
            this(role, delegate, SEQUENCE.getAndIncrement());
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Throwable t) {
                Routes.LOGGER.error("[Routes gen2] background task failed ({})", role, t);
            }
        }

        @Override
        public int compareTo(PrioritisedTask other) {
            int byRole = Integer.compare(role.priority, other.role.priority);
            // Ties on role fall back to the global arrival sequence, so the ordering is total and
            // two tasks never compare equal, which keeps FIFO order within a role in the priority
            // queue.
            return byRole != 0 ? byRole : Long.compare(sequence, other.sequence);
        }
    }
}
