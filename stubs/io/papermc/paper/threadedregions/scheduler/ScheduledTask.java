// Paper API stand-in.
package io.papermc.paper.threadedregions.scheduler;

import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

// Tasks run on one server thread, or on a pool when async; settle() waits until none is pending.
public class ScheduledTask {
    static final ScheduledExecutorService SERVER = Executors.newSingleThreadScheduledExecutor();
    static final Executor ASYNC = Executors.newCachedThreadPool();
    static final List<ScheduledTask> timers = new CopyOnWriteArrayList<>();
    private static final AtomicInteger pending = new AtomicInteger();

    final Plugin plugin;
    Future<?> future;

    ScheduledTask(Plugin plugin) {
        this.plugin = plugin;
    }

    static ScheduledTask run(Plugin plugin, Executor executor, Consumer<ScheduledTask> task) {
        ScheduledTask t = new ScheduledTask(plugin);
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.accept(t);
            } finally {
                pending.decrementAndGet();
            }
        });
        return t;
    }

    public static void cancelTasks(Plugin plugin) {
        // Only fixed-rate timers are tracked, so a plugin's one-shot tasks keep running, while
        // Paper's cancelTasks cancels every task of the plugin.
        timers.removeIf(t -> t.plugin == plugin && t.future.cancel(false));
    }

    public static void settle() {
        while (pending.get() > 0) LockSupport.parkNanos(10_000_000);
    }
}
