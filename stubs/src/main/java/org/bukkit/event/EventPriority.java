// Stand-in for the Bukkit API (see README.md): handlers are called in this order.
package org.bukkit.event;

public enum EventPriority {
	LOW, NORMAL
}
