// Stand-in for Paper's API: anything in a world.
package org.bukkit.entity;

public interface Entity {
}
