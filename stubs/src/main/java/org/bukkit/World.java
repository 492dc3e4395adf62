// Stand-in for the Bukkit API (see README.md): a named world of blocks, saved by the stand-in server.
package org.bukkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final Map<String, Block> blocks = new HashMap<String, Block>();

	public World(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	/** The block at the position; air until something is placed there. */
	public Block getBlockAt(int x, int y, int z){
		return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(this, x, y, z));
	}
}
