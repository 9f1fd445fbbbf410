// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.plugin;

public interface Plugin {
	void onEnable();

	void onDisable();
}
