// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
	List<Entity> getNearbyEntities(double x, double y, double z);

	void remove();

	boolean isDead();

	World getWorld();

	Location getLocation();

	void setVelocity(Vector velocity);

	int getTicksLived();

	void setTicksLived(int ticks);
}
