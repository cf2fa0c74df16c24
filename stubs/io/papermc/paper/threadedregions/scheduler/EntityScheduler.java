// Paper API stand-in.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    /**
     * The retired callback is ignored and the task always runs, unlike Paper, which returns null
     * and calls retired once the entity is gone.
     */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return ScheduledTask.run(plugin, ScheduledTask.SERVER, task);
    }
}
