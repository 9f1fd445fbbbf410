/*
 * Holds a captured creature's type, health and ticks lived, serialized into the save file under
 * its ball id.
 */
package de.Fentezo.PokeSlime;

import java.io.Serializable;

import org.bukkit.entity.CreatureType;

class SlimedMob implements Serializable
{
	private static final long serialVersionUID = 1L;
	final CreatureType mob;
	final int health;
	final int lived;
	
	SlimedMob(CreatureType mob, int health, int lived)
	{
		this.mob = mob;
		this.health = health;
		this.lived = lived;
	}
}
