// Paper API stand-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    /**
     * Empty default here; Bukkit's Plugin declares it abstract.
     */
    default void onEnable() {
    }

    default void onDisable() {
    }
}
