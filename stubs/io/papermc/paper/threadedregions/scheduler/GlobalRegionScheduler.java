// Paper API stand-in.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    // 1 tick = 50 ms
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        ScheduledTask t = new ScheduledTask(plugin);
        // Runs on wall-clock time and skips Paper's rule that the delay and the period must each
        // be at least one tick.
        t.future = ScheduledTask.SERVER.scheduleAtFixedRate(() -> task.accept(t), initialDelayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
        ScheduledTask.timers.add(t);
        return t;
    }
}
