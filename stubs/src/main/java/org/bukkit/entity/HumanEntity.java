// Stand-in for Paper's API: a human (player) entity.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
