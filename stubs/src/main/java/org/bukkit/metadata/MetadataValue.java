// Stand-in for the Bukkit API (see README.md): a value a plug-in stored on a player.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class MetadataValue {
	private final JavaPlugin owningPlugin;
	private final Object value;

	protected MetadataValue(JavaPlugin owningPlugin, Object value){
		this.owningPlugin = owningPlugin;
		this.value = value;
	}

	public JavaPlugin getOwningPlugin(){
		return owningPlugin;
	}

	public Object value(){
		return value;
	}
}
