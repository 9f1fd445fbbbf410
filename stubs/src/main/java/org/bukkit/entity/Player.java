// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public interface Player extends LivingEntity, OfflinePlayer {
	ItemStack getItemInHand();

	void setItemInHand(ItemStack item);
}
