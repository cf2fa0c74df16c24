// Paper API stand-in.
package org.bukkit.entity;

public class HumanEntity extends Entity {
}
