// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

public interface Wolf extends LivingEntity, Tameable {
}
