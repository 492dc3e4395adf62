// Stand-in for the Bukkit API (see README.md): a metadata value that does not change.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue extends MetadataValue {

	public FixedMetadataValue(JavaPlugin owningPlugin, Object value){
		super(owningPlugin, value);
	}
}
