// Stand-in for the Bukkit API (see README.md): an event, which a handler may cancel.
package org.bukkit.event;

public class Event {
	private boolean cancelled;

	public boolean isCancelled(){
		return cancelled;
	}

	public void setCancelled(boolean cancel){
		cancelled = cancel;
	}
}
