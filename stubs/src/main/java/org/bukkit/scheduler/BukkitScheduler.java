// Stand-in for the Paper/Bukkit server API: one main thread and an async pool; a tick is 50 ms.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(
        task -> new Thread(task, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return track(async.scheduleAtFixedRate(task, delay * TICK_MILLIS, period * TICK_MILLIS,
            TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return track(async.submit(task));
    }

    /** The async tasks neither finished nor cancelled. */
    public List<BukkitTask> getPendingTasks() {
        tasks.removeIf(task -> task.future.isDone());
        return List.copyOf(tasks);
    }

    private BukkitTask track(Future<?> future) {
        BukkitTask task = new BukkitTask(future);
        tasks.add(task);
        return task;
    }

    /** The main thread runs the task; the Future gives its result. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        return main.submit(task);
    }

    /** Async tasks already started or due now finish first, since they may still wait on the main thread. */
    public void shutdown() {
        try {
            async.shutdown();
            async.awaitTermination(1, TimeUnit.MINUTES);
            main.shutdown();
            main.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
