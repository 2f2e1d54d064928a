/*
 * Tests the plug-in end to end through the org.bukkit server in the stubs folder. Each test writes
 * config.yml into a fresh temporary plugins folder and starts a server that loads and enables the
 * plug-in. It then drives the plug-in with dispatched lines (join, quit, as NAME, or a console
 * command) and checks the messages each sender collected and the files on disk. Timed broadcasts
 * run in real time on the server's scheduler thread, so those checks poll with await. stop runs
 * after each test, so the plug-in is disabled and the scheduler ends.
 */
package me.fenlalia.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BroadcastTest {
	/**
	 * Config key that turns on per-login show limits; the first test shows that Show keys are
	 * written only when it is true.
	 */
	static final String LIMIT = "Allow Setting A Certain Amount Of Times A Message Is Shown";

	@TempDir
	File folder;
	Server server;

	/** Writes config.yml from path and value pairs, then starts the plug-in as the server does. */
	void start(Object... pathsAndValues) throws Exception {
		FileConfiguration config = new YamlConfiguration();
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			// Arguments go as path, value pairs; an odd count makes the last path throw
			// ArrayIndexOutOfBoundsException. Dotted paths nest, so slot(0, "Message") lands under
			// Broadcast Message, then 0.
			config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		}
		// Saved before the server exists, so the plug-in's onEnable reads these values.
		config.save(file("config.yml"));
		// The constructor enables the plug-in on the server thread and waits, so onEnable has
		// finished when start returns.
		server = new Server(folder);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	File file(String name) {
		// The data folder is the plugins folder plus the name in plugin.yml, which these paths
		// take to be PermissionBroadcast.
		return new File(folder, "PermissionBroadcast/" + name);
	}

	FileConfiguration config() {
		// Reread from disk on each call, so it shows what the plug-in last saved.
		return YamlConfiguration.loadConfiguration(file("config.yml"));
	}

	static String slot(int id, String key) {
		// For example, slot(99, "Message") gives "Broadcast Message.99.Message".
		return "Broadcast Message." + id + "." + key;
	}

	List<String> sent(String player) {
		// Throws IllegalArgumentException once the player has quit. A rejoin creates a new Player
		// with an empty list.
		return server.player(player).messages;
	}

	long count(String player, String message) {
		return sent(player).stream().filter(message::equals).count();
	}

	/** Polls, for a few seconds at most, until the broadcasts running in real time satisfy condition. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 8_000_000_000 ns, or 8 s, checked every 50 ms. The final assert tests
		// the condition once more, so a condition that becomes true right at the deadline still
		// passes.
		for (long end = System.nanoTime() + 8_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end;) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void startWritesTheDefaultsAndShowKeysOnlyWithTheLimitOn() throws Exception {
		start();
		FileConfiguration config = config();
		assertEquals(120, config.getInt("Broadcast Interval (Secondes)"));
		assertEquals("false", config.getString(LIMIT));
		assertEquals("%FILLME%", config.getString(slot(99, "Message")));
		assertEquals("0", config.getString(slot(99, "Timing")));
		assertNull(config.getString(slot(0, "Show")));
		// Stopped here because @AfterEach stops only the server in the field, and the next start
		// replaces it.
		server.stop();
		start(LIMIT, true);
		assertEquals("0", config().getString(slot(99, "Show")));
	}

	@Test
	void slotsReachTheHoldersOfTheirPermissionEveryTimingOrGlobalInterval() throws Exception {
		// With a 1 s interval, slot 0 runs on its own 1 s timing. Slot 1 has no timing, so it uses
		// the global interval.
		start("Broadcast Interval (Secondes)", 1, slot(0, "Message"), "&aHi", slot(0, "Timing"), 1, slot(1, "Message"), "Global");
		server.dispatch("join Alice permb.0 permb.1");
		server.dispatch("join Bob");
		await(() -> count("Alice", "§aHi") >= 2 && count("Alice", "Global") >= 2);
		assertEquals(List.of(), sent("Bob"));
	}

	@Test
	void showLimitCountsFromEachLogin() throws Exception {
		// Both slots run every second. Four Unlimited messages give Limited time to exceed a Show
		// of 2 if the limit failed.
		start(LIMIT, true, slot(0, "Message"), "Limited", slot(0, "Timing"), 1, slot(0, "Show"), 2,
				slot(1, "Message"), "Unlimited", slot(1, "Timing"), 1);
		server.dispatch("join Alice permb.0 permb.1");
		await(() -> count("Alice", "Unlimited") >= 4);
		assertEquals(2, count("Alice", "Limited"));
		server.dispatch("quit Alice");
		assertFalse(file("Temp/Alice.yml").exists());
		server.dispatch("join Alice permb.0");
		// The new Player's list starts empty, so a count of 1 means the limit restarted with this
		// login.
		await(() -> count("Alice", "Limited") == 1);
	}

	@Test
	void pbAloneShowsTheAdminOrTheShortHelp() throws Exception {
		start();
		server.dispatch("join Alice permb.admin");
		server.dispatch("join Bob");
		server.dispatch("as Alice pb");
		server.dispatch("as Bob pb");
		assertEquals("§3Help index PermissionBroadcast Admin", sent("Alice").get(0));
		assertEquals(List.of("§3Help index PermissionBroadcast", "§51. §2/pb list §3 Shows all Broadcast Messages Available To You"), sent("Bob"));
	}

	@Test
	void addFillsTheLowestFreeSlotSavesAndBroadcasts() throws Exception {
		start(slot(0, "Message"), "Taken");
		server.dispatch("join Alice permb.1");
		server.dispatch("join Bob");
		// Console commands run as an op, which holds every permission. "x" is not a number, so no
		// timing is read; in the next commands, 1 is the timing and the rest is the text.
		server.dispatch("pb add x Nothing");
		server.dispatch("as Bob pb add 1 Nothing");
		server.dispatch("pb add 1 &aHi all");
		assertEquals(List.of("§4Error Occured: Please make sure you added a timing, 0 for global timing", "§2Added PB Message, ID: §51"),
				server.console.messages);
		assertEquals(List.of("§4You Do Not Have The Required Permission!"), sent("Bob"));
		assertEquals("&aHi all", config().getString(slot(1, "Message")));
		// Slot 0 is taken, so the message went to slot 1, which Alice receives through permb.1.
		// Its & codes arrive as §.
		await(() -> sent("Alice").contains("§aHi all"));
	}

	@Test
	void removeFreesTheSlotOrListsTheMatches() throws Exception {
		start(slot(0, "Message"), "Hi all", slot(0, "Timing"), 1, slot(1, "Message"), "Other", slot(1, "Timing"), 1);
		server.dispatch("join Alice permb.0 permb.1");
		server.dispatch("join Bob");
		server.dispatch("as Bob pb remove 0");
		// Removing by text only lists matching IDs; removing by ID empties the slot, and a repeat
		// reports it as already removed.
		server.dispatch("pb remove Hi all");
		server.dispatch("pb remove 0");
		server.dispatch("pb remove 0");
		assertEquals(List.of("§4You Do Not Have The Required Permission!"), sent("Bob"));
		assertEquals(List.of("§3Possible Matches:", "§4ID: §20 Hi all", "§2Removed PB Message, ID: §50", "§4Message Already Removed."),
				server.console.messages);
		assertEquals("%FILLME%", config().getString(slot(0, "Message")));
		// These counts are taken before waiting. Two more Other messages prove the timer ran, and
		// an unchanged Hi all count shows slot 0 stopped.
		long removed = count("Alice", "Hi all");
		long other = count("Alice", "Other");
		await(() -> count("Alice", "Other") >= other + 2);
		assertEquals(removed, count("Alice", "Hi all"));
	}

	@Test
	void listShowsAdminsEveryMessageAndOthersTheirOwn() throws Exception {
		start(slot(0, "Message"), "&aFirst", slot(1, "Message"), "Second");
		server.dispatch("join Bob permb.1");
		server.dispatch("pb list");
		server.dispatch("as Bob pb list");
		assertEquals(List.of("§3All Available Broadcast Messages:", "§4ID: 0§f §aFirst", "§4ID: 1§f Second"), server.console.messages);
		assertEquals(List.of("§3Here is the list of your broadcast messages:", "Second"), sent("Bob"));
	}

	@Test
	void broadcastSendsAtOnceToEveryone() throws Exception {
		start();
		server.dispatch("join Alice");
		server.dispatch("join Bob");
		// The broadcast reaches every online player and the console, whatever their permissions.
		server.dispatch("pb broadcast &cHello all");
		server.dispatch("pb broadcast");
		server.dispatch("as Bob pb broadcast Hi");
		assertEquals(List.of("§cHello all", "§4Not Enough Arguments"), server.console.messages);
		assertEquals(List.of("§cHello all"), sent("Alice"));
		assertEquals(List.of("§cHello all", "§4You Do Not Have Permission To Do this!"), sent("Bob"));
	}

	@Test
	void reloadAppliesAnEditedConfigForOpsOrPermbReload() throws Exception {
		start();
		server.dispatch("join Alice permb.0");
		server.dispatch("join Bob");
		FileConfiguration config = config();
		// The edit is saved while the plug-in runs, so Alice gets Fresh only after pbreload.
		config.set(slot(0, "Message"), "Fresh");
		config.set(slot(0, "Timing"), 1);
		config.save(file("config.yml"));
		server.dispatch("as Bob pbreload");
		server.dispatch("pbreload");
		// A sender without the right gets no reply at all, not even a refusal.
		assertEquals(List.of(), sent("Bob"));
		assertEquals(List.of("§2Reloaded PM Config"), server.console.messages);
		await(() -> sent("Alice").contains("Fresh"));
	}

	@Test
	void stopRemovesTheTempFolder() throws Exception {
		start();
		server.dispatch("join Alice");
		// A join creates Temp/NAME.yml; stopping deletes the whole Temp folder. The later
		// @AfterEach stop does nothing.
		assertTrue(file("Temp/Alice.yml").exists());
		server.stop();
		assertFalse(file("Temp").exists());
	}
}
