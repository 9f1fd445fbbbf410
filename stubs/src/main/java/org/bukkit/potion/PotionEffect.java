// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.potion;

import java.io.Serializable;

public class PotionEffect implements Serializable {
	private final String type;
	private final int duration;

	public PotionEffect(String type, int duration) {
		this.type = type;
		this.duration = duration;
	}

	public String toString() {
		return type + ":" + duration;
	}
}
