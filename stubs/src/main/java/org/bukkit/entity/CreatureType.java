// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

public enum CreatureType {
	WOLF, PIG;

	public static CreatureType fromName(String name) {
		for(CreatureType type : values())
			if(type.name().equalsIgnoreCase(name))
				return type;
		return null;
	}
}
