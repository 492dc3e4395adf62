// Stand-in for the Vault economy service (see README.md): balances per player name, in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

public class Economy {
	private final Map<String, Double> balances = new HashMap<String, Double>();

	public String currencyNamePlural(){
		return "dollars";
	}

	public double getBalance(String player){
		return balances.getOrDefault(player, 0.0);
	}

	public boolean has(String player, double amount){
		return getBalance(player) >= amount;
	}

	public void depositPlayer(String player, double amount){
		balances.put(player, getBalance(player) + amount);
	}

	public void withdrawPlayer(String player, double amount){
		depositPlayer(player, -amount);
	}
}
