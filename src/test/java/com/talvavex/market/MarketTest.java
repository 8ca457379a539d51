/*
 * Drives the whole plug-in end to end: each test writes a config into a fresh temporary folder,
 * runs Server.run over a script of typed lines, and checks the captured output for expected and
 * unexpected substrings. Before every test both Market tables are dropped, so the plug-in starts
 * without them and has to create them when enabled. Each start call is a separate server run over
 * the same folder, so a config written by one run is read by the next.
 */
package com.talvavex.market;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Market in the stand-in server on the database that db.sh makes, as a player would: typed
 * lines in, printed messages out.
 */
public class MarketTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void emptyDatabase() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/market", "market", "market");
		// IF EXISTS lets the drop pass when neither table exists yet.
		conn.createStatement().executeUpdate("DROP TABLE IF EXISTS marketOffers, marketItems");
		conn.close();
	}

	private String start(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream flushes each line in UTF-8, matching the decoding below; once the reader
		// reaches the end of the last line, run disables the plug-in and returns.
		new Server(new PrintStream(out, true, "UTF-8")).run(folder.getRoot(), new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString("UTF-8");
	}

	private void setConfig(String password) throws Exception {
		File config = new File(folder.getRoot(), "plugins/Market/config.yml");
		// A fresh temporary folder has no plugins/Market folder, so it is made before writing.
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("MySQLDB:\n  URL: jdbc:mysql://localhost:3306/market\n  Username: market\n  Password: " + password + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Market set up for the test database, with alice and bob as ops. */
	private String market(String... lines) throws Exception {
		setConfig("market");
		String[] all = new String[lines.length + 2];
		all[0] = "op alice";
		all[1] = "op bob";
		// The given lines follow the two op lines; ops pass every permission check in this server,
		// so only carol and dave, with no nodes or single ones, meet refusals.
		System.arraycopy(lines, 0, all, 2, lines.length);
		return start(all);
	}

	private static void assertHas(String out, String... expected) {
		for (String line : expected) {
			assertTrue("no '" + line + "' in:\n" + out, out.contains(line));
		}
	}

	private static void assertHasNot(String out, String unexpected) {
		assertTrue("'" + unexpected + "' in:\n" + out, !out.contains(unexpected));
	}

	@Test
	public void startRefusesTheDefaultConfigAndABadDatabaseThenSeedsTheCatalogue() throws Exception {
		// With no config the plug-in saves its default one, whose placeholder credentials fail, so
		// it ends up disabled; the file read next shows those defaults.
		assertHas(start("op alice", "alice /check stone"), "Market is disabled", "[alice] Market is disabled; /check is refused.");
		String config = new String(Files.readAllBytes(new File(folder.getRoot(), "plugins/Market/config.yml").toPath()), StandardCharsets.UTF_8);
		assertHas(config, "URL: jdbc:mysql://localhost:3306/market", "Username: username", "Password: password");
		setConfig("wrong");
		assertHas(start(), "Market is disabled");
		String out = market("alice /check stone", "alice /check orange_wool");
		assertHasNot(out, "disabled");
		assertHas(out, "[alice] Name: stone", "[alice] Id: 1", "[alice] Name: orange_wool", "[alice] Id: 35:1");
		assertTrue(new File(folder.getRoot(), "plugins/Market/items.csv").exists());
	}

	@Test
	public void buyAndSellCrossAndEachSideCollects() throws Exception {
		// Alice's buy at 5 and bob's sell at 4 cross for ten stone, and the expected balances show
		// the trade at bob's price: 100 - 10 * 4 = 60 for alice and 10 * 4 = 40 for bob, whose
		// other ten stay for sale. Bob sold all twenty, so he has no stone left and no slot of his
		// is printed.
		String out = market("money alice 100", "give bob 1 20",
				"alice /buy stone 10 5", "bob /sell stone 20 4",
				"alice /collect", "bob /collect",
				"balance alice", "balance bob", "inv alice", "inv bob", "alice /check stone",
				"alice /buy stone 1", "alice /buy stone 100 5", "carol /buy stone 1 1", "bob /sell stone 1 4",
				"perm dave Market.buy", "perm dave Market.sell", "dave /buy stone 1 1", "dave /sell stone 1 1");
		assertHas(out, "[alice] Buy offer added", "[bob] Sell offer added.",
				"[alice] balance 60.00", "[bob] balance 40.00", "[alice] slot 0: 1:0 x10 {}",
				"[alice] Total For Purchase: 0", "[alice] Total For Sale: 10",
				"[alice] Lowest Selling Price: 4.0", "[alice] Highest Buying Price: 0.0",
				"[alice] Too few arguments!", "[alice] /buy <item|hand> <amount> <price>", "[alice] Not enough money!",
				"[carol] You do not have permission to use /buy.", "[bob] You don't have any! (ID: 1).",
				"[dave] Not enough money!", "[dave] You don't have any! (ID: 1).");
		assertHasNot(out, "[bob] slot");
	}

	@Test
	public void checkShowsOffersAndRefusesUnknownItems() throws Exception {
		// Bob's five stone fill half of alice's ten at 5, so dave's check shows no sell and a buy
		// at 5. The wool's buys, named once as orange_wool and once as 35:1, add into 6 for one
		// item, and bob's sell at 8 stays open above that best buy of 6.
		String out = market("money alice 100", "give bob 35:1 5", "give bob 1 5", "bob /sell stone 5 4", "alice /buy stone 10 5",
				"alice /buy orange_wool 4 3", "alice /buy 35:1 2 6", "bob /sell orange_wool 5 8",
				"bob /check 35:1", "bob /check nothing", "bob /check stone sharpness:9", "perm dave Market.check", "dave /check stone");
		assertHas(out, "[bob] Name: orange_wool", "[bob] Id: 35:1", "[bob] Total For Purchase: 6", "[bob] Total For Sale: 5",
				"[bob] Lowest Selling Price: 8.0", "[bob] Highest Buying Price: 6.0",
				"[bob] Item not found.", "[bob] Invalid enchantment name.", "[bob] /check <item|hand>", "[dave] Name: stone",
				"[dave] Lowest Selling Price: 0.0", "[dave] Highest Buying Price: 5.0");
	}

	@Test
	public void offersListEachKindFiveAPage() throws Exception {
		// Six offers fill a page of five and spill one onto page 2. The filtered lists keep each
		// offer's number from the full list, so glass stays 3 and the second dirt sell stays 4,
		// and four buys and two sells need no second page.
		String out = market("money alice 100", "give alice 3 10",
				"alice /buy stone 1 1", "alice /sell dirt 1 2", "alice /buy glass 1 3", "alice /sell dirt 2 4",
				"alice /buy sand 1 5", "alice /buy gravel 1 6",
				"alice /offers", "alice /offers 2", "alice /buyoffers", "alice /selloffers", "alice /offers x", "bob /buyoffers", "bob /offers");
		assertHas(out, "[alice] 1.) Buying 1 STONE(ID: 1) for 1.00 each.", "[alice] 5.) Buying 1 SAND(ID: 12) for 5.00 each.",
				"[alice] Type /offers 2 to view the next page of offers.", "[alice] 6.) Buying 1 GRAVEL(ID: 13) for 6.00 each.",
				"[alice] ===== Your Buy Offers =====", "[alice] 3.) Buying 1 GLASS(ID: 20)",
				"[alice] ===== Your Sell Offers =====", "[alice] 4.) Selling 2 DIRT(ID: 3) for 4.00 each.",
				"[alice] Invalid page number.", "[alice] /offers [page]", "[bob] No buy offers found.", "[bob] No offers found.");
		assertHasNot(out, "/buyoffers 2");
		assertHasNot(out, "/selloffers 2");
	}

	@Test
	public void abortOfferReturnsMoneyAndItemsThroughCollect() throws Exception {
		// Aborting both offers and collecting must bring alice back to 100 and return the six
		// cobblestone, which join the four she kept in one stack of ten in slot 0.
		String out = market("money alice 100", "give alice 4 10",
				"alice /buy stone 10 5", "alice /sell cobblestone 6 2",
				"alice /abortoffer 1", "alice /abortoffer 2", "alice /collect",
				"balance alice", "inv alice", "alice /check stone", "alice /check cobblestone",
				"alice /abortoffer 9", "alice /abortoffer", "alice /abortoffer 0");
		assertHas(out, "[alice] balance 100.00", "[alice] slot 0: 4:0 x10 {}",
				"[alice] Total For Purchase: 0", "[alice] Highest Buying Price: 0.0",
				"[alice] Total For Sale: 0", "[alice] Lowest Selling Price: 0.0",
				"[alice] Offer not found", "[alice] Too few arguments!", "[alice] Invalid Offer ID.", "[alice] /abortoffer <offer number>");
	}

	@Test
	public void collectPaysOneOfferOrAll() throws Exception {
		// Collecting offer 2 alone brings only the five dirt, so alice has no second filled slot;
		// bob's collect of everything pays 5 * 2 + 5 * 2 = 20.
		String out = market("money alice 100", "give bob 1 64", "give bob 3 64",
				"alice /buy stone 5 2", "alice /buy dirt 5 2", "bob /sell stone 5 2", "bob /sell dirt 5 2",
				"alice /collect 2", "inv alice", "bob /collect", "balance bob", "alice /collect x", "alice /collect 7",
				"perm dave Market.collect", "dave /collect 1");
		assertHas(out, "[alice] slot 0: 3:0 x5 {}", "[alice] Offer Collected", "[bob] Offers collected", "[bob] balance 20.00",
				"[alice] Invalid Offer ID.", "[alice] /collect [offer number]", "[alice] Offer not found.", "[dave] Offer not found.");
		assertHasNot(out, "[alice] slot 1");
	}

	@Test
	public void clearOffersDeletesUsedUpOffersForTheConsoleOrAnAdmin() throws Exception {
		// Alice's filled stone buy still counts as offer 1 until the console's /clearoffers
		// removes it, so the dirt buy moves from number 2 to 1; dave, holding Market.admin, gets
		// no reply at all.
		String out = market("money alice 100", "give bob 1 5",
				"alice /buy stone 5 2", "alice /buy dirt 1 2", "bob /sell stone 5 2", "alice /collect",
				"carol /clearoffers", "alice /offers", "console /clearoffers", "alice /offers", "perm dave Market.admin", "dave /clearoffers");
		assertHas(out, "[carol] You do not have permission to use /clearoffers", "[alice] 2.) Buying 1 DIRT", "[alice] 1.) Buying 1 DIRT");
		assertHasNot(out, "[dave]");
	}

	@Test
	public void enchantedItemsKeepTheirEnchantmentsAndPrice() throws Exception {
		// Every enchantment at level 1 is too long for the enchants columns, so storing fails.
		String every = Arrays.stream(Enchantment.values()).map(e -> e.name().toLowerCase() + ":1").sorted().collect(Collectors.joining(","));
		// Slot 0 is the held slot, so /sell hand offers bob's sword; alice's buy at 60 meets it at
		// 50, leaving her 50.00. The failed buy must leave that balance, and the failed sell must
		// leave bob's sword, whose printed map is sorted in declaration order.
		String out = market("money alice 100", "give bob 276 1 damage_all:2",
				"bob /sell hand 1 50", "bob /check diamond_sword damage_all:2",
				"alice /buy diamond_sword 1 60 damage_all:2", "alice /collect", "inv alice",
				"alice /buy diamond_sword 1 10 " + every, "balance alice",
				"give bob 276 1 " + every, "bob /sell diamond_sword 1 50 " + every, "inv bob");
		assertHas(out, "[bob] Sell offer added.", "[bob] Name: diamond_sword", "[bob] Enchantments: damage_all:2",
				"[bob] Lowest Selling Price: 50.0", "[alice] slot 0: 276:0 x1 {DAMAGE_ALL=2}",
				"[alice] Error adding buy offer", "[alice] balance 50.00",
				"[bob] Error adding sell offer.", "[bob] slot 0: 276:0 x1 {PROTECTION_ENVIRONMENTAL=1");
	}
}
