// Stand-in for the Bukkit API (see README.md): slots of up to 64 items each, over one or more
// arrays (a double chest has two), and the players viewing them.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;

public class Inventory {
	private final List<Player> viewers;
	private final ItemStack[][] parts;

	public Inventory(List<Player> viewers, ItemStack[]... parts){
		this.viewers = viewers;
		this.parts = parts;
	}

	public List<Player> getViewers(){
		return viewers;
	}

	public int getSize(){
		return getContents().length;
	}

	public ItemStack getItem(int slot){
		return getContents()[slot];
	}

	/** All slots in order; an empty slot is null. */
	public ItemStack[] getContents(){
		List<ItemStack> all = new ArrayList<ItemStack>();
		for(ItemStack[] part : parts) all.addAll(Arrays.asList(part));
		return all.toArray(new ItemStack[0]);
	}

	public void addItem(ItemStack... items){
		for(ItemStack item : items) move(item, 1);
	}

	public void removeItem(ItemStack... items){
		for(ItemStack item : items) move(item, -1);
	}

	// Adds (sign 1) or takes away (sign -1) the item's amount of its type, slot by slot.
	private void move(ItemStack item, int sign){
		ItemStack[] all = getContents();
		int left = item.getAmount();
		for(int i = 0; i < all.length && left > 0; i++){
			if(all[i] == null && sign > 0) all[i] = new ItemStack(item.getType(), 0);
			if(all[i] != null && all[i].getType() == item.getType()){
				int moved = Math.min(left, sign > 0 ? 64 - all[i].getAmount() : all[i].getAmount());
				all[i].setAmount(all[i].getAmount() + sign * moved);
				left -= moved;
				if(all[i].getAmount() == 0) all[i] = null;
			}
		}
		int start = 0;
		for(ItemStack[] part : parts){
			System.arraycopy(all, start, part, 0, part.length);
			start += part.length;
		}
	}
}
