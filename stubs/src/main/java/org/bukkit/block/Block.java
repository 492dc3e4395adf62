// Stand-in for the Bukkit API (see README.md): one block of a world, its type and its 27 chest slots.
package org.bukkit.block;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Block implements Serializable {
	private static final long serialVersionUID = 1L;
	private final World world;
	private final int x, y, z;
	private Material type = Material.AIR;
	/**
	 * Every block carries 27 slots, whatever its type; in Bukkit only a container's state has an
	 * inventory.
	 */
	ItemStack[] items = new ItemStack[27];
	private transient List<Player> viewers;

	public Block(World world, int x, int y, int z){
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Material getType(){
		return type;
	}

	/** Sets the type, with empty slots. */
	public void setType(Material type){
		this.type = type;
		items = new ItemStack[27];
	}

	public Location getLocation(){
		return new Location(world, x, y, z);
	}

	public Block getRelative(BlockFace face){
		return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ);
	}

	public BlockState getState(){
		return type == Material.CHEST ? new Chest(this) : new BlockState(this);
	}

	List<Player> viewers(){
		if(viewers == null) viewers = new ArrayList<Player>();
		return viewers;
	}
}
