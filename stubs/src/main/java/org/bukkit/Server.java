// Stand-in for the game server (see README.md): run with "java -jar" in a server folder, it loads
// the plug-ins in plugins/, gives them a world, players and an economy, and reads console lines
// from standard input until "stop". The world is kept in world.dat between runs.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final World world;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Economy economy = new Economy();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final CommandSender console = new CommandSender("CONSOLE", true);

	/** Reads the world from world.dat in the folder, if there is one, and registers the economy. */
	public Server(File folder) throws Exception {
		this.folder = folder;
		File file = new File(folder, "world.dat");
		if(file.exists()){
			try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))){
				world = (World) in.readObject();
			}
		}else{
			world = new World("world");
		}
		servicesManager.register(Economy.class, economy);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for(File jar : jars == null ? new File[0] : jars){
			server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
		}
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()){
			server.run(line);
		}
		server.stop();
	}

	/** Loads the plug-in that the plugin.yml in the loader names, with its commands. */
	@SuppressWarnings("unchecked")
	public void load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try(InputStream in = loader.getResourceAsStream("plugin.yml")){
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(folder, "plugins" + File.separator + name));
		Map<String, Map<String, String>> pluginCommands = (Map<String, Map<String, String>>) description.get("commands");
		// Only each command's label and usage are read; Bukkit also registers the aliases that
		// plugin.yml lists under a command.
		if(pluginCommands != null) pluginCommands.forEach((label, command) -> commands.put(label, new Command(label, command.get("usage"), plugin)));
		plugins.add(plugin);
	}

	public void enable(){
		for(JavaPlugin plugin : plugins) plugin.onEnable();
	}

	/** Disables the plug-ins and saves the world. */
	public void stop() throws Exception {
		for(JavaPlugin plugin : plugins) plugin.onDisable();
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "world.dat")))){
			out.writeObject(world);
		}
	}

	/** Runs one console line (see README.md). */
	public void run(String line){
		String[] words = line.trim().split("\\s+");
		Player player = players.get(words.length > 1 ? words[1] : "");
		try{
			switch(words[0]){
			case "join":
				players.put(words[1], new Player(words[1]));
				break;
			case "op":
				player.op = true;
				break;
			case "give":
				player.getInventory().addItem(new ItemStack(Material.matchMaterial(words[2]), Integer.parseInt(words[3])));
				break;
			case "money":
				if(words.length > 2) economy.depositPlayer(words[1], Double.parseDouble(words[2]));
				System.out.println(words[1] + " has " + economy.getBalance(words[1]) + " " + economy.currencyNamePlural());
				break;
			case "look":
				player.target = block(words, 2);
				break;
			case "place":
				Block placed = block(words, 3);
				Material old = placed.getType();
				placed.setType(Material.matchMaterial(words[2]));
				// A true result from callEvent undoes the placement; Bukkit's callEvent returns
				// nothing, and the caller reads a cancelled place from the event itself.
				if(pluginManager.callEvent(new BlockPlaceEvent(placed, player))) placed.setType(old);
				break;
			case "break":
				Block broken = block(words, 2);
				// An uncancelled break only sets the type to air, which empties the block's slots,
				// so a chest's contents vanish; in the game a broken chest drops them.
				if(!pluginManager.callEvent(new BlockBreakEvent(broken, player))) broken.setType(Material.AIR);
				break;
			case "open":
				Block clicked = block(words, 2);
				if(!pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, clicked)) && clicked.getType() == Material.CHEST){
					player.open = ((Chest) clicked.getState()).getInventory();
					player.open.getViewers().add(player);
				}
				break;
			case "click":
				click(player, Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : Integer.MAX_VALUE);
				break;
			case "close":
				pluginManager.callEvent(new InventoryCloseEvent(player));
				player.open.getViewers().remove(player);
				player.open = null;
				break;
			case "inv":
				int size = player.open == null ? 0 : player.open.getSize();
				for(int raw = 0; raw < size + 36; raw++){
					ItemStack item = raw < size ? player.open.getItem(raw) : player.getInventory().getItem(raw - size);
					if(item != null) System.out.println(raw + " " + item.getType() + " " + item.getAmount());
				}
				break;
			case "as":
				command(player, Arrays.copyOfRange(words, 2, words.length));
				break;
			default:
				command(console, words);
			}
		}catch(Exception e){
			e.printStackTrace(System.out);
		}
	}

	// The block at the coordinates that follow words[from].
	private Block block(String[] words, int from){
		return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
	}

	// Raw slots are the open chest's slots, then the player's 36; one below 0 is outside the
	// window. Unless cancelled, up to amount items of the clicked stack move to the other side.
	private void click(Player player, int raw, int amount) throws ReflectiveOperationException {
		int size = player.open == null ? 0 : player.open.getSize();
		Inventory from = raw < size ? player.open : player.getInventory();
		Inventory to = raw < size ? player.getInventory() : player.open;
		int slot = raw < size ? raw : raw - size;
		ItemStack item = raw < 0 ? null : from.getItem(slot);
		// An uncancelled click moves up to amount items straight into the other inventory; in the
		// game a plain click lifts the stack onto the cursor, and only a shift-click sends it
		// across, as much as fits.
		if(!pluginManager.callEvent(new InventoryClickEvent(player, raw, slot, item)) && item != null && to != null){
			ItemStack moved = new ItemStack(item.getType(), Math.min(amount, item.getAmount()));
			from.removeItem(moved);
			to.addItem(moved);
		}
	}

	// A command typed by the sender; when the plug-in returns false, the usage from plugin.yml.
	private void command(CommandSender sender, String[] words){
		Command command = commands.get(words[0].toLowerCase());
		if(command == null){
			sender.sendMessage("Unknown command: " + words[0]);
		}else if(!command.owner.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))){
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
	}

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	public ServicesManager getServicesManager(){
		return servicesManager;
	}

	/** The world of that name, or null. */
	public World getWorld(String name){
		return world.getName().equals(name) ? world : null;
	}
}
