// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
	void registerEvents(Listener listener, Plugin plugin);

	void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin);
}
