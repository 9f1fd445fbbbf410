// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	Logger getLogger();

	BukkitScheduler getScheduler();

	PluginManager getPluginManager();

	OfflinePlayer getOfflinePlayer(String name);
}
