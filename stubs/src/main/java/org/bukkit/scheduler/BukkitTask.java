// Stand-in for the Paper/Bukkit server API: a task given to the scheduler.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public class BukkitTask {
    final Future<?> future;

    BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}
