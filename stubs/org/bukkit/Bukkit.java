// Paper API stand-in.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static final List<World> worlds = List.of(new World("world"));
    private static final List<Player> players = new CopyOnWriteArrayList<>();
    private static final PluginManager pluginManager = new PluginManager();

    public static World getWorld(String name) {
        return worlds.stream().filter(w -> w.name().equals(name)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return worlds;
    }

    /**
     * Returns the live, writable list that the helpers add to and remove from, unlike Bukkit's
     * unmodifiable view.
     */
    public static List<Player> getOnlinePlayers() {
        return players;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler();
    }
}
