// Paper API stand-in.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        // Counted as pending so that settle() waits for it, a step that has no Paper counterpart.
        return ScheduledTask.run(plugin, ScheduledTask.ASYNC, task);
    }
}
