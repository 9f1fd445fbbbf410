// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

public interface AnimalTamer {
	String getName();
}
