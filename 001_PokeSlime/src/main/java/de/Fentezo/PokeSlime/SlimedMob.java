/*
 * Serializable snapshot of a captured mob, its type, health, ticks lived and potion effects,
 * stored per ball id in the save file.
 */
package de.Fentezo.PokeSlime;

import java.io.Serializable;
import java.util.Collection;

import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffect;

class SlimedMob implements Serializable {
	private static final long serialVersionUID = 1L;
	final EntityType mob;
	final int health;
	final int lived;
	final Collection<PotionEffect> effects;
	
	SlimedMob(EntityType mob, int health, int lived, Collection<PotionEffect> effects) {
		this.mob = mob;
		this.health = health;
		this.lived = lived;
		this.effects = effects;
	}
}
