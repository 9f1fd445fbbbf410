// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event;

public abstract class Event {
	public enum Type {
		PLAYER_INTERACT
	}

	public enum Priority {
		Normal
	}
}
