package com.torsarel.notrub.supplyndemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's commands and events, with the plug-in loaded by the stand-in server from its
 * plugin.yml and driven by console lines.
 */
public class SupplyNDemandTest {
	// alice, an OP, makes the chest at 0 64 0 a supply chest; DIAMOND costs 5 when 10 are in stock.
	private static final String[] SHOP = { "join alice", "op alice", "place alice CHEST 0 64 0", "look alice 0 64 0",
			"as alice supply", "supply price DIAMOND 5", "supply scale DIAMOND 10" };
	// alice sells 9 DIAMOND to the supply chest, at 13.59 each.
	private static final String[] SELL = { "give alice DIAMOND 9", "open alice 0 64 0", "click alice 27", "close alice" };

	/**
	 * JUnit gives each test an empty folder, so each test starts with no world.dat and no plug-in
	 * files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Null before the first line and again after a "stop" line; a new test instance per test means
	 * it starts null.
	 */
	private Server server;

	// Runs console lines, starting the server in the folder first when it is not running; returns
	// what was printed.
	private String run(String... lines) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try{
			for(String line : lines){
				if(server == null){
					server = new Server(folder.getRoot());
					// The test's own class loader supplies plugin.yml and the plug-in's main
					// class.
					server.load(getClass().getClassLoader());
					server.enable();
				}
				// "stop" is handled here because Server.run would pass it to the command map,
				// where it is an unknown console command.
				if(line.equals("stop")){
					server.stop();
					server = null;
				}else{
					server.run(line);
				}
			}
		}finally{
			// Restored in finally so that a failed server start does not leave System.out
			// captured.
			System.setOut(stdout);
		}
		return out.toString();
	}

	private static void assertSays(String out, String... texts){
		for(String text : texts) assertTrue("no \"" + text + "\" in:\n" + out, out.contains(text));
	}

	private File dataFile(String name){
		// The plug-in's data folder, built the same way Server.load builds it from the root folder
		// and the plug-in's name.
		return new File(folder.getRoot(), "plugins/SupplyNDemand/" + name);
	}

	@Test
	public void startWritesPricesForEveryMaterialAndTheConfig() throws Exception {
		// The first line starts the server, so config.yml must already be written by enabling
		// alone.
		assertSays(run("supply tax"), "Tax: 5.0%");
		// An exact match: the saved file has no header and holds only the tax key.
		assertEquals("tax: 0.05\n", new String(Files.readAllBytes(dataFile("config.yml").toPath())));
		YamlConfiguration pricelist = YamlConfiguration.loadConfiguration(dataFile("pricelist.yml"));
		for(Material mat : Material.values()){
			double price = pricelist.getDouble(mat.name() + ".price");
			// Each starting price must be a whole number from 1 to 9.
			assertTrue(price >= 1 && price <= 9 && price == Math.floor(price));
			assertEquals(1000, pricelist.getInt(mat.name() + ".scale"));
		}
	}

	@Test
	public void stopSavesAndTheNextStartReadsItBack() throws Exception {
		run(SHOP);
		run(SELL);
		// Stopping after the tax change must save chests, stock, prices, scales and tax for the
		// fresh server that the next line starts.
		run("supply tax 0.5", "stop");
		assertSays(run("supply list", "supply stock DIAMOND", "supply price DIAMOND", "supply scale DIAMOND", "supply tax"),
				"world (0, 64, 0)", "DIAMOND: 9", "DIAMOND: 5.0", "DIAMOND: 10", "Tax: 50.0%");
		// An unreadable chest file starts with no chests.
		run("stop");
		Files.write(dataFile("supplyChests.locations").toPath(), "garbage".getBytes());
		// Tax still shows 50%, so an unreadable chest file does not stop config.yml from being
		// read.
		assertSays(run("supply tax"), "0 chests loaded", "Tax: 50.0%");
	}

	@Test
	public void supplyAddsAndRemovesTheChestLookedAt() throws Exception {
		assertSays(run(SHOP), "[alice] Single Supply chest added to database");
		assertSays(run("as alice supply"), "[alice] Single Supply chest removed from database");
		// SimLoc's text starts with the world name, so no "world" means the console list names no
		// chest.
		assertFalse(run("supply list").contains("world"));
	}

	@Test
	public void supplyTakesBothHalvesOfADoubleChest() throws Exception {
		run(SHOP);
		// 6 64 0 lies east of 5 64 0, so the two chests form one double chest, and alice looks at
		// its east half.
		run("place alice CHEST 5 64 0", "place alice CHEST 6 64 0", "look alice 6 64 0");
		assertSays(run("as alice supply", "as alice supply list"), "Double Supply chest added", "[alice] world (5, 64, 0)", "[alice] world (6, 64, 0)");
		assertSays(run("as alice supply"), "Double Supply chest removed");
		String list = run("supply list");
		assertFalse(list.contains("(5, 64, 0)") || list.contains("(6, 64, 0)"));
	}

	@Test
	public void supplyRefusals() throws Exception {
		run(SHOP);
		assertSays(run("join bob", "look bob 0 64 0", "as bob supply"), "[bob] You must needs be OP to run this command");
		assertSays(run("supply"), "Yeah, this one needs to be run by a player.");
		// The dropper sits directly above the new chest.
		assertSays(run("place alice CHEST 0 64 5", "place alice DROPPER 0 65 5", "look alice 0 64 5", "as alice supply"),
				"[alice] Invalid surroundings.  Check for hoppers or droppers nearby?");
		// Nothing was placed at 0 70 0, so the block there is air.
		assertSays(run("look alice 0 70 0", "as alice supply"), "[alice] Look at a chest whilst running that command");
	}

	@Test
	public void listGoesToThePlayerOrTheConsole() throws Exception {
		run(SHOP);
		assertSays(run("as alice supply list", "supply list"), "[alice] world (0, 64, 0)", "[INFO] [SupplyNDemand] world (0, 64, 0)");
	}

	@Test
	public void priceIsShownAndSetByOpsOnly() throws Exception {
		run(SHOP);
		// The lower-case name still matches, and the two lines print 7.0 back to back, so setting
		// the price echoes it.
		assertSays(run("as alice supply price DIAMOND 7", "as alice supply price diamond"), "[alice] DIAMOND: 7.0\n[alice] DIAMOND: 7.0");
		assertSays(run("join bob", "as bob supply price DIAMOND"), "[bob] You must needs be OP");
		assertSays(run("supply price RUBY", "as alice supply price DIAMOND cheap"),
				"[WARNING] [SupplyNDemand] Material name not recognized.", "[alice] Type a real number for that command to work.");
	}

	@Test
	public void scaleIsShownToAnyoneAndSetByOpsOnly() throws Exception {
		run(SHOP);
		assertSays(run("join bob", "as bob supply scale DIAMOND", "as bob supply scale DIAMOND 5"),
				"[bob] DIAMOND: 10", "[bob] You must needs be OP");
		// Scale takes only a whole number, so 2.5 is refused.
		assertSays(run("supply scale DIAMOND 2.5"), "[WARNING] [SupplyNDemand] Type a real number");
	}

	@Test
	public void stockCountsTheSupplyChests() throws Exception {
		run(SHOP);
		run(SELL);
		assertSays(run("supply stock DIAMOND", "as alice supply quantity DIAMOND"), "[INFO] [SupplyNDemand] DIAMOND: 9", "[alice] DIAMOND: 9");
	}

	@Test
	public void costFallsWithStock() throws Exception {
		run(SHOP);
		assertSays(run("supply cost DIAMOND"), "DIAMOND: 13.59");
		run("give alice DIAMOND 30", "open alice 0 64 0", "click alice 27 10", "close alice");
		// At 10 in stock the cost is the base price of 5 set in SHOP; "costs" is accepted as well
		// as "cost".
		assertSays(run("supply costs DIAMOND"), "DIAMOND: 5.0");
		run("open alice 0 64 0", "click alice 27 10", "close alice");
		assertSays(run("supply cost DIAMOND"), "DIAMOND: 1.83");
	}

	@Test
	public void taxIsShownAndASetTaxIsChargedOnPurchases() throws Exception {
		run(SHOP);
		run(SELL);
		assertSays(run("join bob", "as bob supply tax", "as bob supply tax 0"), "[bob] Tax: 5.0%", "[bob] You must needs be OP");
		// At 50% tax, one diamond at 5.52 costs 8.28, leaving bob 100 - 8.28 = 91.72.
		assertSays(run("supply tax 0.5", "money bob 100", "open bob 0 64 0", "click bob 0 1", "close bob", "money bob"),
				"You bought 1 DIAMOND's for 8.28", "bob has 91.72 dollars");
		// A whole-number tax in config.yml is charged too.
		run("stop");
		Files.write(dataFile("config.yml").toPath(), "tax: 1\n".getBytes());
		// A tax of 1 is 100%, so 12.2 is twice the pre-tax cost; the newline rules out a longer
		// number that starts with 12.2.
		assertSays(run("join bob", "money bob 100", "open bob 0 64 0", "click bob 0 1", "close bob"), "You bought 1 DIAMOND's for 12.2\n");
	}

	@Test
	public void anUnknownSubcommandShowsTheUsage() throws Exception {
		// "sell" is not a subcommand, so the server prints the usage from plugin.yml to the
		// console.
		assertSays(run("supply sell"), "[CONSOLE] /supply [list | price");
	}

	@Test
	public void aSupplyChestOpensToOnePlayerAtATime() throws Exception {
		run(SHOP);
		assertSays(run("open alice 0 64 0"), "[alice] Welcome to a Supply Chest!");
		String refused = run("join bob", "open bob 0 64 0");
		assertSays(refused, "[bob] Only 1 person per Supply Chest at a time");
		assertFalse(refused.contains("[bob] Welcome"));
		assertSays(run("close alice", "open bob 0 64 0"), "[bob] Welcome to a Supply Chest!");
	}

	@Test
	public void clickingAnItemShowsItsPrice() throws Exception {
		run(SHOP);
		run(SELL);
		// An amount of 0 shows a price without moving anything; raw 27 holds the one diamond just
		// given, since SELL sold all 9 of alice's; -999 lies outside the window and has no item.
		String out = run("give alice DIAMOND 1", "open alice 0 64 0", "click alice 0 0", "click alice 27 0", "click alice -999");
		assertSays(out, "[alice] DIAMOND: 5.52 dollars", "[alice] DIAMOND; 5.52 dollars");
		// Server.run prints any exception's stack trace into the captured output, so this catches
		// a failure, such as one on the outside click's null item.
		assertFalse(out.contains("Exception"));
	}

	@Test
	public void closingSellsAndBuysWithTaxAndGivesBackWhatCannotBePaid() throws Exception {
		run(SHOP);
		// 9 at 13.59 each is 122.31.
		assertSays(run(SELL), "You sold 9 DIAMOND's for 122.31");
		assertSays(run("money alice"), "alice has 122.31 dollars");
		// 2 at 5.52 plus 5% is 11.59, more than bob has: they go back into the chest.
		String refused = run("join bob", "money bob 10", "open bob 0 64 0", "click bob 0 2", "close bob", "supply stock DIAMOND",
				"open bob 0 64 0", "inv bob", "close bob");
		// inv runs with the chest open, so raw 0 is the chest's first slot and raw 27 would be
		// bob's: the 9 diamonds are back in the chest and bob has none.
		assertSays(refused, "You can't afford that much DIAMOND. Need 11.59 dollars.", "DIAMOND: 9", "0 DIAMOND 9");
		assertFalse(refused.contains("27 DIAMOND"));
		// 1 at 5.52 plus 5% is 5.796, rounded to 5.8.
		assertSays(run("open bob 0 64 0", "click bob 0 1", "close bob", "money bob", "supply stock DIAMOND", "inv bob"),
				"You bought 1 DIAMOND's for 5.8", "bob has 4.2 dollars", "DIAMOND: 8", "0 DIAMOND 1");
	}

	@Test
	public void aDoubleSupplyChestIsCountedOnceAtStart() throws Exception {
		run(SHOP);
		// The chest at 1 64 0 joins the supply chest into a double chest of two 27-slot halves, so
		// raw 54 and 55 are alice's first two slots; after the restart, 80 means the two halves
		// are not counted twice.
		run("place alice CHEST 1 64 0", "give alice DIAMOND 80", "open alice 1 64 0", "click alice 54", "click alice 55", "close alice", "stop");
		assertSays(run("supply stock DIAMOND"), "DIAMOND: 80");
	}

	@Test
	public void noHopperOrDropperNextToASupplyChestAndAChestBesideItJoins() throws Exception {
		run(SHOP);
		// The hopper goes directly under the supply chest; the server puts the old block back when
		// the place is cancelled.
		assertSays(run("place alice HOPPER 0 63 0"), "[alice] You cannot put that there!  That would be cheating!");
		// The hopper is gone, so a chest beside its place may become a supply chest.
		assertSays(run("place alice CHEST 1 63 0", "look alice 1 63 0", "as alice supply"), "Single Supply chest added");
		// 0 64 1 lies south of the supply chest, so placing a chest there is expected to join it
		// with no supply command.
		assertSays(run("place alice CHEST 0 64 1", "as alice supply list"), "[alice] Supply chest expanded and stored to database", "[alice] world (0, 64, 1)");
	}

	@Test
	public void aSupplyChestCannotBeBroken() throws Exception {
		run(SHOP);
		// The break is cancelled, so the chest stays and still opens.
		assertSays(run("break alice 0 64 0", "open alice 0 64 0"), "[alice] You cannot destroy a Supply Chest!", "[alice] Welcome");
	}
}
