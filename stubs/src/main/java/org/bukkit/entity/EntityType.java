// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

public enum EntityType {
	WOLF, PIG;

	public static EntityType fromName(String name) {
		for(EntityType type : values())
			if(type.name().equalsIgnoreCase(name))
				return type;
		return null;
	}
}
