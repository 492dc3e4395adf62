// Stand-in for the Bukkit API (see README.md): a player with a 36-slot inventory and metadata.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends CommandSender {
	private final Inventory inventory = new Inventory(new ArrayList<Player>(), new ItemStack[36]);
	private final Map<String, List<MetadataValue>> metadata = new HashMap<String, List<MetadataValue>>();
	/** Set by the stand-in server: the block looked at (air when none) and the open chest. */
	public Block target = new Block(null, 0, 0, 0);
	public Inventory open;

	public Player(String name){
		super(name, false);
	}

	public String getDisplayName(){
		return getName();
	}

	public Block getTargetBlock(Set<Material> transparent, int maxDistance){
		return target;
	}

	public Inventory getInventory(){
		return inventory;
	}

	/** No client to resend the inventory to. */
	public void updateInventory(){
	}

	public List<MetadataValue> getMetadata(String key){
		return metadata.computeIfAbsent(key, k -> new ArrayList<MetadataValue>());
	}

	public boolean hasMetadata(String key){
		return !getMetadata(key).isEmpty();
	}

	/** Replaces the value that the same plug-in set under the key. */
	public void setMetadata(String key, MetadataValue value){
		removeMetadata(key, value.getOwningPlugin());
		getMetadata(key).add(value);
	}

	public void removeMetadata(String key, JavaPlugin plugin){
		getMetadata(key).removeIf(value -> value.getOwningPlugin() == plugin);
	}
}
