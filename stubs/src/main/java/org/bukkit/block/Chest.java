// Stand-in for the Bukkit API (see README.md): a chest; two touching chests form one double chest.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {

	Chest(Block block){
		super(block);
	}

	/** Both halves of a double chest, the half to the north or west first. */
	public Inventory getInventory(){
		return inventory(false);
	}

	/** This block's half only. */
	public Inventory getBlockInventory(){
		return inventory(true);
	}

	// The halves share the viewer list of the first half.
	private Inventory inventory(boolean half){
		for(BlockFace face : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)){
			Block other = block.getRelative(face);
			if(other.getType() == Material.CHEST){
				boolean otherFirst = face.modX + face.modZ < 0;
				List<Player> viewers = (otherFirst ? other : block).viewers();
				if(half) return new Inventory(viewers, block.items);
				return otherFirst ? new Inventory(viewers, other.items, block.items) : new Inventory(viewers, block.items, other.items);
			}
		}
		return new Inventory(block.viewers(), block.items);
	}
}
