// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
	int getHealth();

	void setHealth(int health);

	Location getEyeLocation();

	Collection<PotionEffect> getActivePotionEffects();

	boolean addPotionEffect(PotionEffect effect);
}
