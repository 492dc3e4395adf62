/*
 * Turns registered chests into shops whose prices follow supply, as a Bukkit plugin that uses a
 * Vault economy. Operators mark chests with the supply command. Opening one records a per-material
 * count of its contents as player metadata, and closing it compares the new contents against that
 * snapshot. Players are paid for items they added and charged, with tax, for items they took. The
 * net change updates the shared quantity map, which costs() combines with each material's base
 * price and scale in an exponential decay formula. Chest locations persist through Java
 * serialization, prices and scales through pricelist.yml, and the tax through the main config.
 */
package com.torsarel.notrub.supplyndemand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both plugin and event listener; onEnable registers this same instance for events, so
 * every handler shares the maps and chest list below.
 */
public final class supplyndemand extends JavaPlugin implements Listener {
	
	/**
	 * Loaded lazily by getPricelist from pricelist.yml; it stays null until first access, which
	 * savePricelist relies on to skip saving.
	 */
	private FileConfiguration pricelist = null;
	private File pricelistFile = null;
	/**
	 * Purchase surcharge as a fraction, so 0.05 adds 5% to what a buyer pays; sales are never
	 * taxed.
	 */
	private double tax;
	/**
	 * Set by setupEconomy from Vault's service registry; stays null if no economy provider is
	 * registered.
	 */
	public static Economy economy = null;
	
	/**
	 * Each half of a double chest is stored as its own entry, so lookups, removals and break
	 * protection work per block.
	 */
	List<SimLoc> supplyChests;
	/**
	 * Base price per material, which is the cost when quantity equals scale.
	 */
	Map<Material,Double> prices = new HashMap<Material,Double>();
	/**
	 * Current item count of each material across all supply chests; takeInventory rebuilds it and
	 * each closed transaction adjusts it.
	 */
	Map<Material,Integer> quantity = new HashMap<Material,Integer>(); //=0
	/**
	 * Per-material divisor used in costs; a larger value makes the price change more slowly with
	 * stock.
	 */
	Map<Material,Integer> scale = new HashMap<Material,Integer>(); // 1st order scaling function
	
	// fired when server starts
	public void onEnable() {
		// Registration happens first, but the handlers read supplyChests and the maps, which are
		// filled only later in this method.
		this.getServer().getPluginManager().registerEvents(this, this);
		// Must run before takeInventory, which walks this list to count stock.
		supplyChests = loadSupplyChestLocations("supplyChests.locations");
		getLogger().info(supplyChests.size() + " chests loaded");
		
		setupEconomy();
		
		// load pricelist yaml
        this.savePricelistDefaults();
        getPricelist().options().header("Set prices and scaling values below\r\n" +
        		"The price is what the item costs when 'scale' quantity is in supply.\r\n" +
        		"Scale affects how quickly the price is changed by supply.\n" +
        		"A low number'd scale will drop in value quickly when a small stack is added to the supply.\r\n" +
        		"A large scale will make the item's price more stable.\r\n" +
        		"It's all based on an exponential decay formula.");
		// Fills quantity, prices and scale for every Material, so later lookups in costs and
		// updateInventory find a value for any material.
		for (Material mat:(Material.values())) {
			quantity.put(mat, 0);
			// Both keys must be present; a material with only one of them is treated as
			// unconfigured and gets a random price again.
			if(getPricelist().get(mat.name() + ".price") != null && getPricelist().get(mat.name() + ".scale") != null){
				// price already defined in config
				prices.put(mat, getPricelist().getDouble(mat.name() + ".price"));
				scale.put(mat, getPricelist().getInt(mat.name() + ".scale"));
			}else{
				// add price configuration
				getLogger().info("Randomizing price for " + mat.name());
				// Math.random is in [0,1), so this gives a whole-number price from 1 to 9, or 0
				// only if random returns exactly 0.
				prices.put(mat, Math.ceil(Math.random()*9));
				
				scale.put(mat, 1000);
				// Added as defaults rather than set, so the copyDefaults call below is what makes
				// them part of the saved file.
				getPricelist().addDefault(mat.name() + ".price", prices.get(mat));
				getPricelist().addDefault(mat.name() + ".scale", scale.get(mat));
			}
		}
		
        // Copies the newly added defaults into the live pricelist so the saves write them out.
        getPricelist().options().copyDefaults(true);
        this.savePricelistDefaults();
		
		getConfig().addDefault("tax",0.05);
		// Reads through the default, so a config without a tax key gives 0.05.
		tax = getConfig().getDouble("tax");
		
	    this.saveDefaultConfig();
	    
		savePricelist();
		// Runs last because it needs supplyChests loaded and every material present in quantity.
		takeInventory();
	}
	
	// fired when server shuts down
	public void onDisable(){
		// Persists all three stores; prices and scales changed by commands live only in memory and
		// in the pricelist object until this save.
		savePricelist();
		saveSupplyChestLocations(supplyChests, "supplyChests.locations");
		saveConfig();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("supply")){
			
			if(args.length == 0){
		    	Block block;
		    	Player player;
				if(sender instanceof Player){
					player = (Player) sender;
					if(player.isOp()){
						// Takes the block within 10 blocks along the player's line of sight; a
						// null set makes air the only see-through type.
						block = player.getTargetBlock(null, 10);
					}else{
						player.sendMessage(ChatColor.RED+ "You must needs be OP to run this command");
						getLogger().warning("Non OP player (" + player.getDisplayName() + ") attempted to alter supply chests");
						return true;
					}
				}else{
					getLogger().info("Yeah, this one needs to be run by a player.");
					return true;
				}

				if(block.getType().equals(Material.CHEST)){
					// Only the four horizontal neighbours are checked for another chest; see
					// isDoubleChest.
					BlockFace isDouble = isDoubleChest(block); // null if single
					
					SimLoc block1Loc = new SimLoc(block.getLocation());
					if(isDouble!=null){
						SimLoc block2Loc = new SimLoc(block.getRelative(isDouble).getLocation());
						// Membership is tested on the looked-at half only; both halves are then
						// removed together.
						if(isSupplyChest(block.getLocation())){
							// Remove from supply chest list
							removeSupplyChestFromList(block1Loc);
							removeSupplyChestFromList(block2Loc);
							
							player.sendMessage(ChatColor.ITALIC+"Double Supply chest removed from database");
							getLogger().info("Supply Chest removed - "+block1Loc.toString());
							getLogger().info("Supply Chest removed - "+block2Loc.toString());
						}else if(hasSurrounding(simLocToLocation(block1Loc), Material.HOPPER)||hasSurrounding(simLocToLocation(block2Loc), Material.HOPPER)
								||hasSurrounding(simLocToLocation(block1Loc), Material.DROPPER)||hasSurrounding(simLocToLocation(block2Loc), Material.DROPPER)){
							// Reached when either half touches a hopper or dropper on any of its
							// six faces; the chest is not registered, in line with the placement
							// check in blockPlaced.
							player.sendMessage(ChatColor.RED+"Invalid surroundings.  Check for hoppers or droppers nearby?");
						}else{
							// Both halves are added, so isSupplyChest answers true whichever half
							// is clicked or broken.
							supplyChests.add(block1Loc);
							supplyChests.add(block2Loc);
							player.sendMessage(ChatColor.ITALIC+"Double Supply chest added to database");
							getLogger().info("Supply Chest added - "+block1Loc.toString());
							getLogger().info("Supply Chest added - "+block2Loc.toString());
						}
					}else{
						if(isSupplyChest(block.getLocation())){
							// remove from supply chest list
							if(removeSupplyChestFromList(block1Loc)){
								player.sendMessage(ChatColor.ITALIC+"Single Supply chest removed from database");
								getLogger().info("Supply Chest removed - "+block1Loc.toString());
							}else{
								player.sendMessage(ChatColor.RED+"That didnt work");
							}
						}else{
							if(hasSurrounding(simLocToLocation(block1Loc), Material.HOPPER)||hasSurrounding(simLocToLocation(block1Loc), Material.DROPPER)){
								player.sendMessage(ChatColor.RED+"Invalid surroundings.  Check for hoppers or droppers nearby?");
							}else{
								// Add to supply chest list
								supplyChests.add(block1Loc);
								player.sendMessage(ChatColor.ITALIC+"Single Supply chest added to database");
								getLogger().info("Supply Chest added - "+block1Loc.toString());
							}
						}
					}
				}else{
					player.sendMessage(ChatColor.RED + "Look at a chest whilst running that command");
				}
				return true;
			}else if(args[0].equalsIgnoreCase("list")){
				if(sender instanceof Player){
					Player player = (Player) sender;
					for(SimLoc sc:supplyChests){
						player.sendMessage(ChatColor.DARK_AQUA+sc.toString());
					}
				}else{
					for(SimLoc sc:supplyChests){
						getLogger().info(sc.toString());
					}
				}
				return true;
			}else if(args[0].equalsIgnoreCase("price")){
				if(!sender.isOp()){
					sender.sendMessage(ChatColor.RED+"You must needs be OP to run this command");
					return true;
				}
				if(args.length == 3){
					// matchMaterial accepts names case-insensitively; an unknown name gives null,
					// which is handled just below.
					Material mat = Material.matchMaterial(args[1]);
					
					if(mat == null){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Material name not recognized.");
						}else{
							getLogger().warning("Material name not recognized.");
						}
						return true;
					}
					Double newPrice;
					try{
						newPrice = Double.parseDouble(args[2]);
					}catch(NumberFormatException e){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Type a real number for that command to work.");
						}else{
							getLogger().warning("Type a real number for that command to work.");
						}
						return true;
					}
					
					// Updates both the in-memory price used by costs and the pricelist object; the
					// file itself is written on disable.
					prices.put(mat, newPrice);
					getPricelist().set(mat.name()+".price", newPrice);
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+mat.toString()+": "+prices.get(mat));
					else getLogger().info(mat.toString()+ ": " +prices.get(mat));
				}else if(args.length == 2){
					Material mat = Material.matchMaterial(args[1]);
					
					if(mat == null){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Material name not recognized.");
						}else{
							getLogger().warning("Material name not recognized.");
						}
						return true;
					}
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+mat.toString()+": "+prices.get(mat));
					else getLogger().info(mat.toString()+": "+prices.get(mat));
				}else{
					if(sender instanceof Player) sender.sendMessage(ChatColor.RED+"/Supply Price <Material> <new price>");
					else getLogger().warning("/Supply Price <Material> (new price)");
				}
				return true;
			}else if(args[0].equalsIgnoreCase("scale")){
				// Unlike price, only the setting form requires OP; anyone may view a scale.
				if(args.length == 3){
					if(!sender.isOp()){
						sender.sendMessage(ChatColor.RED+"You must needs be OP to run this command");
						return true;
					}
					Material mat = Material.matchMaterial(args[1]);
					
					if(mat == null){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Material name not recognized.");
						}else{
							getLogger().warning("Material name not recognized.");
						}
						return true;
					}
					int newScale;
					try{
						newScale = Integer.parseInt(args[2]);
					}catch(NumberFormatException e){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Type a real integer for that command to work.");
						}else{
							getLogger().warning("Type a real number for that command to work.");
						}
						return true;
					}
					
					// A scale of 0 is accepted; costs then divides in float and yields 0 instead
					// of throwing.
					scale.put(mat, newScale);
					getPricelist().set(mat.name()+".scale", newScale);
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+mat.toString()+": "+scale.get(mat));
					else getLogger().info(mat.toString()+": "+scale.get(mat));
				}else if(args.length == 2){
					Material mat = Material.matchMaterial(args[1]);
					
					if(mat == null){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Material name not recognized.");
						}else{
							getLogger().warning("Material name not recognized.");
						}
						return true;
					}
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+mat.toString()+": "+scale.get(mat));
					else getLogger().info(mat.toString()+": "+scale.get(mat));
				}else{
					if(sender instanceof Player) sender.sendMessage(ChatColor.RED+"/Supply Scale <Material> (new scale)");
					else getLogger().warning("/Supply Scale <Material> <new scale>");
				}
				return true;
			}else if(args[0].equalsIgnoreCase("stock") || args[0].equalsIgnoreCase("quantity")){
				if(args.length == 2){
					Material mat = Material.matchMaterial(args[1]);
					
					if(mat == null){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Material name not recognized.");
						}else{
							getLogger().warning("Material name not recognized.");
						}
						return true;
					}
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+mat.toString()+": "+quantity.get(mat));
					else getLogger().info(mat.toString()+": "+quantity.get(mat));
				}else{
					if(sender instanceof Player) sender.sendMessage(ChatColor.RED+"/Supply Stock <Material>");
					else getLogger().warning("/Supply Stock <Material>");
				}
				return true;
			}else if(args[0].equalsIgnoreCase("cost") || args[0].equalsIgnoreCase("costs")){
				if(args.length == 2){
					Material mat = Material.matchMaterial(args[1]);
					
					if(mat == null){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Material name not recognized.");
						}else{
							getLogger().warning("Material name not recognized.");
						}
						return true;
					}
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+mat.toString()+": "+costs(mat));
					else getLogger().info(mat.toString()+": "+costs(mat));
				}else{
					if(sender instanceof Player) sender.sendMessage(ChatColor.RED+"/Supply Cost <Material>");
					else getLogger().warning("/Supply Cost <Material>");
				}
				return true;
			}else if(args[0].equalsIgnoreCase("tax")){
				if(args.length == 2){
					if(!sender.isOp()){
						sender.sendMessage(ChatColor.RED+"You must needs be OP to run this command");
						return true;
					}
					Double newTax;
					try{
						newTax = Double.parseDouble(args[1]);
					}catch(NumberFormatException e){
						if(sender instanceof Player){
							sender.sendMessage(ChatColor.RED+"Type a real number for that command to work.");
						}else{
							getLogger().warning("Type a real number for that command to work.");
						}
						return true;
					}
					
					// Stored as a fraction; the reply multiplies by 100, so 0.05 prints as 5.0%.
					getConfig().set("tax", newTax);
					tax = newTax;
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+"Tax: "+newTax*100+"%");
					else getLogger().info("Tax: "+newTax*100+"%");
				}else if(args.length == 1){
					// Reads the config rather than the tax field; the two hold the same value
					// after a set.
					if(sender instanceof Player) sender.sendMessage(ChatColor.AQUA+"Tax: "+getConfig().getDouble("tax")*100+"%");
					else getLogger().info("Tax: "+getConfig().getDouble("tax")*100+"%");
				}else{
					if(sender instanceof Player) sender.sendMessage(ChatColor.RED+"/Supply Tax  <new tax>");
					else getLogger().warning("/Supply Tax (new tax)");
				}
				return true;
			}
			
			return false;
		}
		return false;
	}

	/**
	 * Runs at LOW priority on right-clicks of registered chests. It refuses a second viewer and
	 * otherwise snapshots the chest's per-material counts before the player can change them.
	 */
	@EventHandler(priority=EventPriority.LOW)
	public void openChest(PlayerInteractEvent event){
		if(!event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) return;

		Player player = event.getPlayer();
		Block block = event.getClickedBlock();
		
		if(block.getType().equals(Material.CHEST)){
			if(isSupplyChest(block.getLocation())){
				Chest chest = (Chest) block.getState();
				
				// Check if somebody is already using the chest
				if(chest.getInventory().getViewers().size()>0){
					player.sendMessage(ChatColor.RED+"Only 1 person per Supply Chest at a time");
					event.setCancelled(true);
					return;
				}
				
				player.sendMessage(ChatColor.GOLD+"Welcome to a Supply Chest!");
				
			    // Empty slots are null in getContents and are skipped; stacks of one material are
			    // summed, so stacks of 64 and 10 stone give STONE=74.
			    Map<Material,Integer> newitems = new HashMap<Material, Integer>();
			    for(ItemStack curitem : chest.getInventory().getContents()){
			        if(curitem != null){
			            if(newitems.containsKey(curitem.getType())){
			                newitems.put(curitem.getType(), newitems.get(curitem.getType()) + curitem.getAmount());
			            } else {
			                newitems.put(curitem.getType(), curitem.getAmount());
			            }
			        }
			        
			    }
			    // evaluateTransaction reads back both the snapshot and the chest state when the
			    // inventory closes.
			    player.setMetadata("inSupplyChest", new FixedMetadataValue(this, newitems));
				player.setMetadata("whatChest", new FixedMetadataValue(this, chest));
			}
		}
	}
	
	@EventHandler
	public void inventoryClick(InventoryClickEvent event){
		Player player = (Player) event.getWhoClicked();
		// Only players with an open snapshot get price feedback; clicking a stack tells them its
		// current unit price.
		if(player.hasMetadata("inSupplyChest")){
			// A click outside the window has no current item.
			if(event.getCurrentItem() == null) return;
			Material mat = event.getCurrentItem().getType();
			if(mat.equals(Material.AIR)) return;
			int rawslot = event.getRawSlot();
			// The raw slot equals the slot only in the top (chest) inventory, so chest items print
			// with a colon and items in the player's own inventory with a semicolon.
			if(rawslot == event.getSlot()){
				player.sendMessage(mat.name() +": " + costs(mat) + " " + economy.currencyNamePlural());
			}else{
				player.sendMessage(mat.name() +"; " + costs(mat) + " " + economy.currencyNamePlural());
			}
		}
	}
	
	@EventHandler
	public void inventoryClose(InventoryCloseEvent event){
		Player player = (Player) event.getPlayer();
		if(player.hasMetadata("inSupplyChest")){
			// Settles payments first, then folds the net changes into the stock counts, and only
			// then drops the snapshot so later clicks and closes are ignored.
			updateInventory(evaluateTransaction(player));
			player.removeMetadata("inSupplyChest", this);
		}
	}

	@EventHandler
	public void blockPlaced(BlockPlaceEvent event){
		// Check if a hopper or dropper was placed next to a supply chest
		
		Material mat = event.getBlock().getType();
		// hasSurrounding acts as a quick filter; the six explicit checks then confirm that an
		// adjacent chest is a registered one.
		if(mat.equals(Material.HOPPER)||mat.equals(Material.DROPPER)){
			Location loc = event.getBlock().getLocation();
			
			if(hasSurrounding(loc,Material.CHEST)){
				if(isSupplyChest(loc.getBlock().getRelative(BlockFace.NORTH).getLocation()) ||
				   isSupplyChest(loc.getBlock().getRelative(BlockFace.EAST).getLocation()) ||
				   isSupplyChest(loc.getBlock().getRelative(BlockFace.SOUTH).getLocation()) ||
				   isSupplyChest(loc.getBlock().getRelative(BlockFace.WEST).getLocation()) ||
				   isSupplyChest(loc.getBlock().getRelative(BlockFace.UP).getLocation()) ||
				   isSupplyChest(loc.getBlock().getRelative(BlockFace.DOWN).getLocation())){
					event.getPlayer().sendMessage(ChatColor.RED + "You cannot put that there!  That would be cheating!");
					event.setCancelled(true);
					// Resyncs the client so the cancelled block shows back in the player's hand.
					event.getPlayer().updateInventory();
				}
			}
		}
		
		// Add to supply chest list when a supply chest is extended to a double chest
		if(mat.equals(Material.CHEST)){
			// If the just-placed chest has a horizontal chest neighbour that is registered, the
			// new half is registered too, so both halves stay in the list.
			if(isDoubleChest(event.getBlock()) != null){
				
				Block other = event.getBlock().getRelative(isDoubleChest(event.getBlock()));
				if(isSupplyChest(other.getLocation())){
					SimLoc loc = new SimLoc(event.getBlock().getLocation());
					supplyChests.add(loc);
					event.getPlayer().sendMessage(ChatColor.ITALIC+"Supply chest expanded and stored to database");
					getLogger().info("Supply Chest extended - "+loc.toString());
				}
			}
		}
		
	}
	
	@EventHandler
	public void blockBroken(BlockBreakEvent event){
		// check if supply chest
		if(isSupplyChest(event.getBlock().getLocation())){
			event.getPlayer().sendMessage(ChatColor.RED + "You cannot destroy a Supply Chest!");
			event.setCancelled(true);
		}
	}

	/**
	 * Returns the value this plugin stored under the key, skipping values other plugins set under
	 * the same key, or null if there is none.
	 */
	public Object getMetadata(Player player, String key) {
		  List<MetadataValue> values = player.getMetadata(key);  
		  for (MetadataValue value : values) {  
		    // Only use the value stored by this plugin
		    if (value.getOwningPlugin().equals(this)) {  
		      return value.value(); 
		    }  
		  }  
		  return null;
	}

	/**
	 * Returns the direction of the first horizontally adjacent chest, checked north, east, south
	 * and west, or null if the block is not a chest or has none; it goes by adjacency only.
	 */
	public BlockFace isDoubleChest(Block block){
		if(block.getType().equals(Material.CHEST)){
	        if(block.getRelative(BlockFace.NORTH).getType().equals(Material.CHEST))
	        	return BlockFace.NORTH;
	        if(block.getRelative(BlockFace.EAST).getType().equals(Material.CHEST))
	        	return BlockFace.EAST;
	        if(block.getRelative(BlockFace.SOUTH).getType().equals(Material.CHEST))
	        	return BlockFace.SOUTH;
	        if(block.getRelative(BlockFace.WEST).getType().equals(Material.CHEST))
	        	return BlockFace.WEST;
		}
		return null;
	}
	
	/**
	 * Bukkit's getWorld returns null for a world that is not loaded, and that null is carried into
	 * the Location.
	 */
	public Location simLocToLocation(SimLoc loc){
		return new Location(getServer().getWorld(loc.world), loc.x, loc.y, loc.z);
	}
	
	/**
	 * Linear scan of supplyChests using SimLoc's equals against a Bukkit Location.
	 */
	public boolean isSupplyChest(Location loc){
		for(SimLoc chestLocation:supplyChests){
			if(chestLocation.equals(loc)) return true;
		}
		return false;
	}
	
	/**
	 * True if any of the six face-adjacent blocks is of the given material.
	 */
	public boolean hasSurrounding(Location loc, Material mat){
		if(loc.getBlock().getRelative(BlockFace.NORTH).getType().equals(mat))
			return true;
		if(loc.getBlock().getRelative(BlockFace.SOUTH).getType().equals(mat))
			return true;
		if(loc.getBlock().getRelative(BlockFace.EAST).getType().equals(mat))
			return true;
		if(loc.getBlock().getRelative(BlockFace.WEST).getType().equals(mat))
			return true;
		if(loc.getBlock().getRelative(BlockFace.UP).getType().equals(mat))
			return true;
		if(loc.getBlock().getRelative(BlockFace.DOWN).getType().equals(mat))
			return true;
		return false;
	}
	
	/**
	 * Works out what the player added or removed since the chest was opened and pays or charges
	 * for each material. It returns the net change per material for stock accounting: positive
	 * amounts are sales, negative ones purchases.
	 */
	public Map<Material, Integer> evaluateTransaction(Player player){
		Chest chest = (Chest) getMetadata(player,"whatChest") ;
		ItemStack[] currentItems = chest.getInventory().getContents();
		
		@SuppressWarnings("unchecked")
		Map<Material, Integer> previousItems = ((Map<Material, Integer>) getMetadata(player,"inSupplyChest"));
		
		Map<Material,Integer> compare = new HashMap<Material, Integer>();
		// Add all current items from supply chest
		for(ItemStack curitem : currentItems){
	        if(curitem != null){
	            if(compare.containsKey(curitem.getType())){
	                compare.put(curitem.getType(), compare.get(curitem.getType()) + curitem.getAmount());
	            } else {
	                compare.put(curitem.getType(), curitem.getAmount());
	            }
	        }
	    }
		
		// Subtract from them what was there before
		for(Material mat:previousItems.keySet()){
			if(compare.containsKey(mat)){
                compare.put(mat, compare.get(mat) - previousItems.get(mat));
                if(compare.get(mat)==0) compare.remove(mat);
            } else {
                compare.put(mat, -1*previousItems.get(mat));
            }
		}
		
		double total=0;
		for(Material mat:compare.keySet()){
			int ammount = compare.get(mat);
			// Priced at the unit cost before this transaction changes stock, so a whole batch
			// sells or buys at one rate.
			double price = ammount*costs(mat);
			if(ammount>0){
				player.sendMessage(ChatColor.GREEN+"You sold " + ammount + " "+mat.name()+"'s for "+price);
				economy.depositPlayer(player.getName(), price);
				total += price;
			}else{
				// Tax applies only to purchases, where price is negative. For example, 3 DIRT at
				// 2.0 with tax 0.05 turns -6.0 into -6.3, rounded to cents, and 6.3 is withdrawn.
				price = price*(1+tax);
				price = Math.round(price*100.0)/100.0;
				// has takes the positive amount the player must hold.
				if(economy.has(player.getName(), -price)){	
					player.sendMessage(ChatColor.RED+"You bought " + -ammount + " "+mat.name()+"'s for " + -price);
					economy.withdrawPlayer(player.getName(), -price);
					// only add if this'll go through
					total += price;
				}else{
					// Return the items the player can't afford to the chest
					player.sendMessage(ChatColor.RED+"You can't afford that much " + mat.name() + ". Need " + -price + " " + economy.currencyNamePlural() + ".");
					
					// Moves the unpaid items from the player back to the chest and sets the entry
					// to 0, so updateInventory leaves that material's stock unchanged.
					ItemStack surplus = new ItemStack(mat, -ammount);
					
					chest.getInventory().addItem(surplus);
					player.getInventory().removeItem(surplus);
					compare.put(mat, 0);
				}
			}
		}
		player.updateInventory();
		// Sales add positive amounts and purchases negative ones, so the total is the player's net
		// gain rounded to cents; a zero total prints nothing.
		total = Math.round(total*100.0)/100.0;
		
		if(total>0){
			player.sendMessage(ChatColor.BOLD+"Total: "+total);
		}else if(total<0){
			player.sendMessage(ChatColor.BOLD+"Total: "+total);
		}
		
		// Entries set to 0 for refused purchases stay in the returned map.
		return compare;
	}
	
	// Serialization
	public void saveSupplyChestLocations(List<SimLoc> chests, String path) {
	    try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getDataFolder() + File.separator + path));
	        oos.writeObject(chests);
	        oos.flush();
	        oos.close();
	        getLogger().info("Chest locations saved");
	    } catch (Exception e) {
	        getLogger().severe("Error while saving chests"); 
	        e.printStackTrace();
	    }	        
	}
	
	@SuppressWarnings("unchecked")
	public List<SimLoc> loadSupplyChestLocations(String path) {
		try {
			getLogger().info("Loading Chest locations...");
			File file = new File(getDataFolder() + File.separator + path);
            if(!file.exists()){
        		getLogger().info("No chest locations found, creating new (empty) list");
        		return new ArrayList<SimLoc>();
        	}
			try (FileInputStream fis = new FileInputStream(getDataFolder() + File.separator + path);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
		        return (List<SimLoc>) ois.readObject();
			}
	    } catch (Exception e) {
	    	getLogger().severe("Error reading chest locations");
	    	getLogger().severe("File is missing or corrupted");
	    }
		return new ArrayList<SimLoc>();
	}
	
	public boolean removeSupplyChestFromList(SimLoc loc){
		for(SimLoc chestLocation:supplyChests){
			// Returns straight after removing, so the loop never continues over the changed list;
			// only the first equal entry is removed.
			if(chestLocation.equals(loc)) return supplyChests.remove(chestLocation);
		}
		return false;
	}
	
	/**
	 * Rebuilds stock from scratch by zeroing every count and then adding up each registered
	 * block's own inventory. getBlockInventory covers only that half, so a double chest listed as
	 * two halves is not counted twice.
	 */
	public void takeInventory(){
		for(Material mat : quantity.keySet()){
			quantity.put(mat, 0);
		}
		for(SimLoc loc:supplyChests){
			Chest chest = (Chest) simLocToLocation(loc).getBlock().getState();
			for(ItemStack curitem : chest.getBlockInventory().getContents()){
		        if(curitem != null){
		            // Relies on onEnable having put every material into quantity; a missing key
		            // would return null and fail on unboxing.
		            quantity.put(curitem.getType(), quantity.get(curitem.getType()) + curitem.getAmount());
		        }
		    }
		}
	}
	
	/**
	 * Adds each signed change to the running stock; sales raise it and purchases lower it.
	 */
	public void updateInventory(Map<Material,Integer> transaction){
		for(Material mat : transaction.keySet()){
			quantity.put(mat, quantity.get(mat) + transaction.get(mat));
		}
	}

	// 1st order exponential decay scaling reactive to supply
	public double costs(Material mat){
		// Computes price * e^(1 - quantity/scale), truncated to two decimals. With price 4 and
		// scale 1000, quantity 0 gives 10.87, quantity 1000 gives 4.0 and quantity 2000 gives
		// 1.47.
		double cost = (int)(prices.get(mat)*Math.pow(Math.E, 1F-((float)quantity.get(mat)/scale.get(mat)))*100);	
		return cost/100;
	}
	
	// config
	
	public void reloadPricelist() {
	    // The file handle is created once and reused by later reloads and saves.
	    if (pricelistFile == null) {
	    	pricelistFile = new File(getDataFolder(), "pricelist.yml");
	    }
	    pricelist = YamlConfiguration.loadConfiguration(pricelistFile);

	    // Look for defaults in the jar
	    InputStream defConfigStream = this.getResource("pricelist.yml");
	    if (defConfigStream != null) {
	        YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
	        // Defaults from the jar fill in keys missing from the file but are not written out
	        // unless copyDefaults is enabled.
	        pricelist.setDefaults(defConfig);
	    }
	}
	
	public FileConfiguration getPricelist() {
	    // Loads on first use, so every caller sees the same object.
	    if (pricelist == null) {
	        this.reloadPricelist();
	    }
	    return pricelist;
	}
	
	public void savePricelist() {
	    // Skips saving when the pricelist has never been loaded.
	    if (pricelist == null || pricelistFile == null) {
	        return;
	    }
	    try {
	        getPricelist().save(pricelistFile);
	    } catch (IOException ex) {
	        this.getLogger().severe("Could not save config to " + pricelistFile);
	        this.getLogger().severe(ex.toString());
	    }
	}
	
	/**
	 * Copies the bundled pricelist.yml into the data folder only when none exists yet, so existing
	 * edits are never overwritten.
	 */
	public void savePricelistDefaults() {
	    if (pricelist == null) {
	    	pricelistFile = new File(getDataFolder(), "pricelist.yml");
	    }
	    if (!pricelistFile.exists()) {            
	         this.saveResource("pricelist.yml", false);
	     }
	}
	
	// Economy
	
	private boolean setupEconomy() {
	    // Asks Bukkit's services manager for Vault's Economy registration; without a provider
	    // economy stays null, and the return value reports whether one was found.
	    RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
	    if (economyProvider != null) {
	        economy = economyProvider.getProvider();
	    }

	    return (economy != null);
	}
}
