// Stand-in for the Bukkit API (see README.md): a handful of the game's block and item types.
package org.bukkit;

public enum Material {
	AIR, STONE, DIRT, DIAMOND, GOLD_INGOT, WHEAT, CHEST, HOPPER, DROPPER;

	/** The type of that name in any case, or null when there is none. */
	public static Material matchMaterial(String name){
		try{
			return valueOf(name.toUpperCase());
		}catch(IllegalArgumentException e){
			return null;
		}
	}
}
