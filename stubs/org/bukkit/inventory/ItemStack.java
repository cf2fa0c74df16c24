// Paper API stand-in.
package org.bukkit.inventory;

import org.bukkit.Material;

// A bean, for YAML.
public class ItemStack {
    public Material type;
    public int amount;

    public ItemStack() {
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only type and amount, and hashCode stays Object's.
        return o instanceof ItemStack item && item.type == type && item.amount == amount;
    }
}
