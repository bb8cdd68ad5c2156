package dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.scheduler.BukkitTask;

/** 调度器封装 - 计时任务在异步线程运行，submit 的任务在主线程运行 */
public final class TaskScheduler {

    /** A task that runs until cancelled. */
    public interface ScheduledTask {
        void cancel();
    }

    private TaskScheduler() {
    }

    // Off the main thread, so the task may block on submit(...).get().
    public static ScheduledTask runTimer(DranoNexPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        BukkitTask bukkitTask = plugin.getServer().getScheduler()
            .runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        return bukkitTask::cancel;
    }

    // 在主线程执行并返回结果
    public static <T> Future<T> submit(DranoNexPlugin plugin, Callable<T> task) {
        return plugin.getServer().getScheduler().callSyncMethod(plugin, task);
    }

    // 异步执行一次
    public static void runAsync(DranoNexPlugin plugin, Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }
}
