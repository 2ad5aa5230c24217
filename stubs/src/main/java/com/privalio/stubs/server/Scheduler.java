// Stand-in for the Paper server that hosts PrivaLio: its scheduler and main-thread tick loop.
package com.privalio.stubs.server;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs synchronous tasks on the main thread at 20 ticks a second, asynchronous ones on a pool. */
final class Scheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Runnable run;
        final boolean async;
        final long period;
        long due;

        Task(Runnable run, boolean async, long delay, long period) {
            this.run = run;
            this.async = async;
            this.period = period;
            due = tick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final long[] tickTimes = new long[100];
    private final Thread main = new Thread(this::loop, "Server thread");
    final ExecutorService async = Executors.newCachedThreadPool();
    private volatile long tick;
    private volatile boolean running = true;

    void start() {
        main.setDaemon(true);
        main.start();
    }

    /** Runs it on the main thread and waits for its result (directly once the loop has stopped). */
    <T> T callOnMain(Supplier<T> call) {
        if (Thread.currentThread() == main || !running) return call.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        add(() -> {
            try {
                result.complete(call.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, false, 0, 0);
        return result.join();
    }

    /** Runs it now if on the main thread, else on its next tick. */
    void runOnMain(Runnable run) {
        if (Thread.currentThread() == main) run.run();
        else add(run, false, 0, 0);
    }

    /** Ticks per second over the last 100 ticks, at most 20. */
    double tps() {
        long t = tick, n = Math.min(t, tickTimes.length);
        if (n < 2) return 20;
        long span = tickTimes[(int) ((t - 1) % n)] - tickTimes[(int) ((t - n) % n)];
        return Math.min(20, (n - 1) * 1e9 / span);
    }

    void stop() throws InterruptedException {
        running = false;
        main.join();
        async.shutdown();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tickTimes[(int) (tick % tickTimes.length)] = System.nanoTime();
            tick++;
            for (Task t : tasks.values()) {
                if (t.due > tick) continue;
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t.id);
                if (t.async) async.execute(() -> run(t));
                else run(t);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -2_000_000_000L) next = System.nanoTime();
        }
    }

    private static void run(Task t) {
        try {
            t.run.run();
        } catch (Throwable e) {
            LogManager.getRootLogger().warn("Task #" + t.id + " generated an exception", e);
        }
    }

    private Task add(Runnable run, boolean async, long delay, long period) {
        Task t = new Task(run, async, delay, period);
        tasks.put(t.id, t);
        return t;
    }

    /**
     * Each of these six methods ignores its plugin argument and queues the task anyway, whereas
     * Bukkit's scheduler throws when the plugin is null or not enabled.
     */
    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(r, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(r, false, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(r, false, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(r, true, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(r, true, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(r, true, delay, Math.max(1, period)); }
    @Override public void cancelTask(int taskId) { tasks.remove(taskId); }
}
