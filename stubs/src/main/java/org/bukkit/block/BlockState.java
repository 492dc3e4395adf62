// Stand-in for the Bukkit API (see README.md): the state of a block, as Block.getState gives it.
package org.bukkit.block;

public class BlockState {
	final Block block;

	BlockState(Block block){
		this.block = block;
	}
}
