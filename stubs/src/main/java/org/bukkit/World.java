// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import org.bukkit.entity.CreatureType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public interface World {
	Item dropItem(Location location, ItemStack item);

	Entity spawnEntity(Location location, EntityType type);

	LivingEntity spawnCreature(Location location, CreatureType type);
}
