// Stand-in for the Bukkit API (see README.md): the colour and format codes the plug-in uses.
package org.bukkit;

public enum ChatColor {
	DARK_AQUA('3'), GOLD('6'), GREEN('a'), AQUA('b'), RED('c'), BOLD('l'), ITALIC('o');

	private final char code;

	ChatColor(char code){
		this.code = code;
	}

	@Override
	public String toString(){
		return "\u00A7" + code;
	}
}
