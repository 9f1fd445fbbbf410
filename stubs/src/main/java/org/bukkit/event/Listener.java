// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event;

public interface Listener {
}
