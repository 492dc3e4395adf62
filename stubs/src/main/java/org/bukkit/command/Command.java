// Stand-in for the Bukkit API (see README.md): a command from a plug-in's plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
	private final String name;
	private final String usage;
	/** The plug-in whose onCommand runs it. */
	public final JavaPlugin owner;

	public Command(String name, String usage, JavaPlugin owner){
		this.name = name;
		this.usage = usage;
		this.owner = owner;
	}

	public String getName(){
		return name;
	}

	public String getUsage(){
		return usage;
	}
}
