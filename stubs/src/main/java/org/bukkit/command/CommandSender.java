// Stand-in for the Bukkit API (see README.md): the console or a player; messages print as
// "[<name>] text" without colour codes.
package org.bukkit.command;

public class CommandSender {
	private final String name;
	/** Set by the stand-in server's "op" line; the console is an OP. */
	public boolean op;

	public CommandSender(String name, boolean op){
		this.name = name;
		this.op = op;
	}

	public String getName(){
		return name;
	}

	public boolean isOp(){
		return op;
	}

	public void sendMessage(String message){
		System.out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
	}
}
