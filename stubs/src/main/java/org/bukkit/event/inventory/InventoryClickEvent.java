// Stand-in for the Bukkit API (see README.md): a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
	private final Player whoClicked;
	private final int rawSlot, slot;
	private final ItemStack currentItem;

	public InventoryClickEvent(Player whoClicked, int rawSlot, int slot, ItemStack currentItem){
		this.whoClicked = whoClicked;
		this.rawSlot = rawSlot;
		this.slot = slot;
		this.currentItem = currentItem;
	}

	public Player getWhoClicked(){
		return whoClicked;
	}

	public int getRawSlot(){
		return rawSlot;
	}

	public int getSlot(){
		return slot;
	}

	/** The item in the slot; air when it is empty, null for a click outside the window (raw slot below 0). */
	public ItemStack getCurrentItem(){
		return rawSlot < 0 || currentItem != null ? currentItem : new ItemStack(Material.AIR, 0);
	}
}
