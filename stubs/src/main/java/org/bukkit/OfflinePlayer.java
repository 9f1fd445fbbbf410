// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
}
