// Paper API stand-in.
package org.bukkit;

public enum Material {
    DIAMOND, IRON_HELMET
}
