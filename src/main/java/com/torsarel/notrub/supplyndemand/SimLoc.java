package com.torsarel.notrub.supplyndemand;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Location;

/**
 * A block position that is saved with the supply chest list: the world's name and the block
 * coordinates. It equals another SimLoc, or a Location, at the same block.
 */
public class SimLoc implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String world;
	int x, y, z;
	
	public SimLoc(Location loc){
		world = loc.getWorld().getName();
		x = loc.getBlockX();
		y = loc.getBlockY();
		z = loc.getBlockZ();
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof Location) o = new SimLoc((Location) o);
		if(!(o instanceof SimLoc)) return false;
		SimLoc other = (SimLoc) o;
		return world.equals(other.world) && x == other.x && y == other.y && z == other.z;
	}
	
	@Override
	public int hashCode(){
		return Objects.hash(world, x, y, z);
	}
	
	@Override
	public String toString(){
		return world + " (" + x + ", " + y + ", " + z + ")";
	}
}
