// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

public enum Material {
	AIR, SLIME_BALL
}
