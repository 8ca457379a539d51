/*
 * Runs a player-to-player item market as a server plugin. On enable it loads the config, binds the
 * Vault economy, permission and chat services, reads items.csv into the name map, creates and
 * seeds the two SQL tables, and registers the command executors, which call back into the public
 * methods here. Each market method opens its own JDBC connection from the stored url, user and
 * pass and closes it at its end. Buy offers have type 1 and sell offers type -1. addOffer matches
 * a new offer against the opposite side, moving goods into the complete count and money into the
 * money collection box, and collect later pays both out to the player.
 */
package com.talvavex.market;

import com.talvavex.market.command.CommandAbortOffer;
import com.talvavex.market.command.CommandBuy;
import com.talvavex.market.command.CommandBuyOffers;
import com.talvavex.market.command.CommandCheck;
import com.talvavex.market.command.CommandClearOffers;
import com.talvavex.market.command.CommandCollect;
import com.talvavex.market.command.CommandOffers;
import com.talvavex.market.command.CommandSell;
import com.talvavex.market.command.CommandSellOffers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Market extends JavaPlugin{
	private final Logger log = getLogger();
	
	/**
	 * Set by setupEconomy during onEnable; hasMoney, giveMoney, takeMoney and listOffers all call
	 * through it, so they assume the plugin enabled fully.
	 */
	public Economy econ = null;
	public Permission perms = null;
	public Chat chat = null;
	/**
	 * Maps the first column of items.csv to {item id, durability}; getItem resolves names through
	 * it and setupDatabase seeds marketItems from it. A later line with the same name replaces the
	 * earlier entry.
	 */
	public Map<String, int[]> items = new HashMap<String, int[]>();
	
	/**
	 * JDBC settings filled by setupConfig; every database method passes them to
	 * DriverManager.getConnection.
	 */
	private String url = "";
	private String user = "";
	private String pass = "";
	
	public void onDisable() {
		log.info(String.format("[%s] Disabled Version %s", getDescription().getName(), getDescription().getVersion()));
	}

	/**
	 * Order matters: setupConfig must fill url, user and pass and make sure items.csv exists
	 * before the file is read, and items must be loaded before setupDatabase seeds marketItems
	 * from it. Commands are bound last, so any earlier failure that returns leaves none of them
	 * registered.
	 */
	public void onEnable() {
		if (!setupConfig()) {
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		if (!setupEconomy()) {
			log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}	
		setupPermissions();
        setupChat();
		// Each line is name,id,durability; a line that fails to split or parse throws and stops
		// reading there, the error is only printed, and startup goes on with the entries already
		// read.
		File file = new File(getDataFolder(), "items.csv");
		try {
			BufferedReader bufRdr = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = bufRdr.readLine()) != null) {
				String[] data = line.split(",");
				int id = Integer.parseInt(data[1]);
				int dur = Integer.parseInt(data[2]);
				int[] info = {id, dur};
				items.put(data[0], info);
			}
			bufRdr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			setupDatabase();
		} catch (SQLException e) {
			log.severe(String.format("[%s] - Disabled due to failure of database setup!", getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			e.printStackTrace();
			return;
		}
		setupCommands();
	}
	
	/**
	 * Returns false when the Vault plugin is absent or no economy provider is registered, and
	 * onEnable then disables the plugin.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}
	
	/**
	 * copyDefaults(true) with saveConfig writes missing default keys into the config file, so the
	 * MySQLDB entries exist before they are read. Startup is refused while the username still
	 * equals 'username' or the password 'password', ignoring case.
	 */
	private boolean setupConfig() {
		FileConfiguration config = getConfig();
		config.options().copyDefaults(true);
		saveConfig();
		if (config.getString("MySQLDB.Username").equalsIgnoreCase("username") || config.getString("MySQLDB.Password").equalsIgnoreCase("password")) {
			log.severe(String.format("[%s] - Disabled because default config has not been changed!", getDescription().getName()));
			return false;
		}
		url = config.getString("MySQLDB.URL");
		user = config.getString("MySQLDB.Username");
		pass = config.getString("MySQLDB.Password");
		// The file is copied from the plugin jar only when absent, so edits to the data-folder
		// copy survive restarts.
		File csv = new File(getDataFolder(), "items.csv");
		try {
			if (!csv.exists()) {
				copy(getResource("items.csv"), csv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.severe(String.format("[%s] - Disabled because items.csv could not be copied into plugin data directory", getDescription().getName()));
			return false;
		}
		return true;
	}
	
	private boolean setupChat() {
        RegisteredServiceProvider<Chat> rsp = getServer().getServicesManager().getRegistration(Chat.class);
        chat = rsp.getProvider();
        return chat != null;
    }
	
	private boolean setupPermissions() {
        RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
        perms = rsp.getProvider();
        return perms != null;
    }
	
	/**
	 * Creates marketOffers, one row per player offer, and marketItems, one summary row per item
	 * id, meta and enchant string, when missing. marketItems is seeded only while it is empty, so
	 * restarts add no duplicate rows.
	 */
	private void setupDatabase() throws SQLException {
		String sql;
		Statement statement;
		ResultSet count;
		
		Connection conn = DriverManager.getConnection(url, user, pass);
		
		sql = "CREATE TABLE IF NOT EXISTS marketOffers ("
			+"offerID int primary key auto_increment, "
			+"type int, "
			+"playerName varchar(50), "
			+"itemID int, "
			+"meta int, "
			+"enchants varchar(250), "
			+"displayName varchar(50), "
			+"amount int, "
			+"price double, "
			+"complete int, "
			+"money double)";
		statement = conn.createStatement();
		statement.executeUpdate(sql);
		sql = "CREATE TABLE IF NOT EXISTS marketItems ("
			+"entryID int primary key auto_increment, "
			+"itemID int not null, "
			+"meta int not null, "
			+"enchants nvarchar(250), "
			+"displayName nvarchar(50), "
			+"priceAvg double, "
			+"priceLow double, "
			+"priceHigh double, "
			+"buying int, "
			+"selling int, "
			+"traded int, "
			+"spent double)";
		statement = conn.createStatement();
		statement.executeUpdate(sql);
		statement.close();
		String enchants;
		PreparedStatement check;
		check = conn.prepareStatement("SELECT COUNT(*) FROM marketItems");
		count = check.executeQuery();
		count.next();
		if (count.getInt(1) == 0) {
			PreparedStatement use;
			use = conn.prepareStatement("INSERT INTO marketItems (itemID, meta, enchants, displayName, priceAvg, priceLow, priceHigh, buying, selling, traded, spent) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Seeded rows carry an empty enchant string, the same value getEnchants(ItemStack)
			// gives an unenchanted item, so later exact-string lookups find them.
			enchants = "";
			// Several names can map to the same id and durability; the seeded list lets only the
			// first pair met through, so each pair gets one row, named after whichever alias the
			// HashMap iteration yields first.
			ArrayList<ArrayList<Integer>> seeded = new ArrayList<ArrayList<Integer>>();
			for (Map.Entry<String, int[]> entry : items.entrySet()) {
				int data[] = entry.getValue();
				String name = entry.getKey();
				ArrayList<Integer> pair = new ArrayList<Integer>();
				pair.add(data[0]);
				pair.add(data[1]);
				if (!seeded.contains(pair)) {
					seeded.add(pair);
					use.setInt(1, data[0]);
					use.setInt(2, data[1]);
					use.setString(3, enchants);
					use.setString(4, name);
					// All prices and counters start at 0; elsewhere a price of 0 means no open
					// offer is recorded on that side.
					use.setInt(5, 0);
					use.setInt(6, 0);
					use.setInt(7, 0);
					use.setInt(8, 0);
					use.setInt(9, 0);
					use.setInt(10, 0);
					use.setInt(11, 0);
					use.executeUpdate();
				}
			}
			use.close();
		}
		count.close();
		check.close();
		conn.close();
	}
	
	private void setupCommands() {
		getCommand("buy").setExecutor(new CommandBuy(this));
		getCommand("check").setExecutor(new CommandCheck(this));
		getCommand("sell").setExecutor(new CommandSell(this));
		getCommand("offers").setExecutor(new CommandOffers(this));
		getCommand("buyoffers").setExecutor(new CommandBuyOffers(this));
		getCommand("selloffers").setExecutor(new CommandSellOffers(this));
		getCommand("abortoffer").setExecutor(new CommandAbortOffer(this));
		getCommand("collect").setExecutor(new CommandCollect(this));
		getCommand("clearoffers").setExecutor(new CommandClearOffers(this));
	}
	
	/**
	 * Streams in 1 KB chunks until read returns 0 or -1; errors are printed and swallowed here
	 * rather than thrown to the caller.
	 */
	private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Normalises typed text into a NAME:level list. Entries are sorted as raw strings, a missing
	 * level means 1, and an entry is dropped when it has more than one colon, a non-numeric level,
	 * an unknown name or a level outside the enchantment's start to max range. Example:
	 * 'DURABILITY:2,DAMAGE_ALL' gives 'DAMAGE_ALL:1,DURABILITY:2'.
	 */
	public String getEnchants(String in) {
		String list = "";
		String[] enchants = in.split(",");
		Arrays.sort(enchants);
		for (String ench : enchants) {
			String[] enchInfo = ench.split(":");
			if (enchInfo.length <= 2) {
				String type = enchInfo[0].toUpperCase();
				int level = 1;
				if (enchInfo.length == 2) {
					try {
						level = Integer.parseInt(enchInfo[1]);
					} catch (NumberFormatException e) {
						continue;
					}
				}
				Enchantment enchantment = Enchantment.getByName(type);
				if (enchantment != null) {
					if (level > enchantment.getMaxLevel() || level < enchantment.getStartLevel()) {
						continue;
					}
					type = enchantment.getName();
					list += type+":"+level+",";
				}
			}
		}
		// Drops the trailing comma; empty input, or input with every entry rejected, yields an
		// empty string.
		if (!list.isEmpty()) {
			list = list.substring(0, list.length() - 1);
		}
		return list;
	}
	
	/**
	 * Builds the string stored in the enchants columns and compared by itemsEqual: entries ordered
	 * by the AscendingEnchants comparator, each as lowercased name:level, comma-separated, and an
	 * empty string for no enchantments. Offers and item rows are found by exact string equality,
	 * so the same enchantment set must always produce the same order.
	 */
	public String getEnchants(ItemStack item) {
		String list = "";
		Map<Enchantment, Integer> unsorted = item.getEnchantments();
		TreeMap<Enchantment, Integer> sorted = new TreeMap<Enchantment, Integer>(new AscendingEnchants());
		sorted.putAll(unsorted);
		for (Map.Entry<Enchantment, Integer> entry : sorted.entrySet()) {
			list += (entry.getKey().getName().toLowerCase()+":"+entry.getValue()+",");
		}
		if (!list.isEmpty()) {
			list = list.substring(0, list.length() - 1);
		}
		return list;
	}
	
	/**
	 * Turns a stored enchant string back into a map for collect. Each entry must be name:level: an
	 * entry without a colon throws ArrayIndexOutOfBoundsException and a non-numeric level throws
	 * NumberFormatException, while unknown names and out-of-range levels are skipped.
	 */
	public Map<Enchantment, Integer> makeEnchants(String e) {
		Map<Enchantment, Integer> enchants = new HashMap<Enchantment, Integer>();
		String[] names = e.split(",");
		Arrays.sort(names);
		for (String enchant : names) {
			String[] enchantInfo = enchant.split(":");
			String name = enchantInfo[0];
			int level = Integer.parseInt(enchantInfo[1]);
			Enchantment enchantment = Enchantment.getByName(name.toUpperCase());
			if (enchantment != null) {
				if (level > enchantment.getMaxLevel() || level < enchantment.getStartLevel()) {
					continue;
				}
				enchants.put(enchantment, level); 
			}
		}
		return enchants;
	}
	
	/**
	 * Resolves 'name', 'id', 'name:meta' or 'id:meta' to a stack of the given amount, returning
	 * null when a name is not in items. A bare name takes its durability from items, while an
	 * explicit meta replaces it. Example: '35:14' gives id 35 with meta 14.
	 */
	public ItemStack getItem(String name, int amount) {
		int id = 0;
		short meta = 0;
		String[] data = name.split(":");
		if (data.length != 2) {
			try {
				// A number counts as an id only if it prints back identically, so '7' is an id but
				// '007' is looked up as a name instead.
				if (name.equalsIgnoreCase(Integer.toString(Integer.parseInt(name)))) {
					id = Integer.parseInt(name);
				}
				else {
					if (!items.containsKey(data[0])) {
						return null;
					}
					int info[] = items.get(data[0]);
					id = info[0];
					meta = (short) info[1];
				}
			} catch (NumberFormatException e) {
				if (!items.containsKey(name)) {
					return null;
				}
				int info[] = items.get(name);
				id = info[0];
				meta = (short) info[1];
			}
		}
		else {
			try {
				if (data[0].equalsIgnoreCase(Integer.toString(Integer.parseInt(data[0])))) {
					id = Integer.parseInt(data[0]);
				}
			} catch (NumberFormatException e) {
				if (!items.containsKey(data[0])) {
					return null;
				}
				int info[] = items.get(data[0]);
				id = info[0];
			}
			// The meta must parse as a short or NumberFormatException reaches the caller; with a
			// name before the colon only the id from items is used.
			meta = Short.parseShort(data[1]);
		}
		
		ItemStack item = new ItemStack(Material.getMaterial(id), amount, meta);
		return item;
	}
	
	/**
	 * An exactly equal balance counts as enough.
	 */
	public boolean hasMoney(Player player, double amount) {
		double playerMoney = econ.getBalance(player.getName());
		if (playerMoney >= amount) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the provider's success flag; a failed deposit is not reported to the player here.
	 */
	public boolean giveMoney(Player player, double amount) {
		EconomyResponse r = econ.depositPlayer(player.getName(), amount);
		if (r.transactionSuccess()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the provider's success flag; a refused withdrawal leaves the balance as it was and
	 * sends no message here.
	 */
	public boolean takeMoney(Player player, double money) {
		EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
		if (r.transactionSuccess()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Places the stack slot by slot from 0 and returns the amount that did not fit, 0 when all of
	 * it was placed. Empty slots get up to the max stack size, and slots holding an itemsEqual
	 * stack are topped up to the max. Example: 70 items with max 64 into an empty inventory put 64
	 * in slot 0 and 6 in slot 1, returning 0.
	 */
	public int giveItem(Player player, ItemStack item) {
		PlayerInventory inv = player.getInventory();
		int slots = inv.getSize();
		int amountLeft = item.getAmount();
		int maxStackSize = item.getMaxStackSize();
		for(int currentSlot=0; currentSlot < slots && amountLeft > 0; currentSlot++) {
			ItemStack currentItem = inv.getItem(currentSlot);
			ItemStack duplicate = item.clone();
	
			// Slots are visited in order, so an empty slot before a partial stack is filled first.
			if(currentItem == null || currentItem.getType() == Material.AIR) {
				int stackAmount = Math.min(amountLeft, maxStackSize);
				duplicate.setAmount(stackAmount);
				duplicate.addUnsafeEnchantments(item.getEnchantments());
				amountLeft -= duplicate.getAmount();
				inv.setItem(currentSlot, duplicate);
				continue;
			}
			if (itemsEqual(currentItem, item)) {
				if (currentItem.getAmount() < maxStackSize) {
					int currentAmount = currentItem.getAmount();
					int neededToAdd = Math.min(maxStackSize - currentAmount, amountLeft);
					duplicate.setAmount(currentAmount + neededToAdd);
					duplicate.addUnsafeEnchantments(item.getEnchantments());
					amountLeft -= neededToAdd;
					inv.setItem(currentSlot, duplicate);
				}
			}
		}
		return amountLeft;
	}
	
	/**
	 * Removes the full amount only if howMany finds at least that many equal items; otherwise
	 * nothing is removed and the player is told how many they hold. Example: holding 3 of id 35
	 * with durability 14 sends 'You only have 3 (ID: 35:14).'.
	 */
	public boolean takeItem(Player player, ItemStack item) {
		int amount = item.getAmount();
		int playerHas = howMany(player, item);
		if (playerHas >= amount) {
			return removeItem(player, item);
		}
		else {
			String start = "You don't have any!";
			if (playerHas > 0) {
				start = "You only have "+Integer.toString(playerHas);
			}
			String end = "";
			int meta = item.getDurability();
			if (meta > 0) {
				end = end + ":" + meta;
			}
			end = end + ")";
			String enchants = getEnchants(item);
			if (!enchants.equals("")) {
				end = end + " enchanted with " + enchants;
			}
			player.sendMessage(start+" (ID: "+item.getTypeId()+end+".");
			return false;
		}
	}
	
	/**
	 * Shows one page of five of the player's offers in offerID order. selector 0 lists every type,
	 * 1 only buy and -1 only sell offers. Offers with nothing open, no goods and no money waiting
	 * are neither shown nor counted. The printed number is the offer's position among all the
	 * player's rows, skipped ones included, the same numbering abortOffer and collect use.
	 */
	public void listOffers(Player player, int page, int selector) throws SQLException {
		String sql;
		PreparedStatement allOffers;
		ResultSet offerInfo;
		int offerNumber;
		String name;
		Connection conn = DriverManager.getConnection(url, user, pass);
		sql = "SELECT * FROM marketOffers WHERE playerName=? ORDER BY offerID ASC";
		allOffers = conn.prepareStatement(sql);
		allOffers.setString(1, player.getName());
		offerInfo = allOffers.executeQuery();
		if (selector == -1) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=====&2 Your Sell Offers &6====="));
		}
		else if (selector == 0) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6===== &2Your Offers &6====="));
		}
		else if (selector == 1) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6===== &2Your Buy Offers &6====="));
		}
		offerNumber = 0;
		int count = 0;
		int shown = 0;
		String type = "";
		// Reading stops on the last offer of the requested page, as the count is checked before
		// next() moves on. The offerInfo.next() call further down then checks whether a next page
		// exists.
		while (count < 5*page && offerInfo.next()) {
			offerNumber++;
			int amount = offerInfo.getInt("amount");
			int complete = offerInfo.getInt("complete");
			if ((selector == 0 || selector == offerInfo.getInt("type")) && (amount > 0 || complete > 0 || offerInfo.getDouble("money") > 0)) {
				count++;
			}
			// count already includes the current row, so matching offers number 5*(page-1)+1
			// through 5*page are printed. Example: page 2 prints matching offers 6 to 10.
			if (count > 5*(page - 1) && (selector == 0 || selector == offerInfo.getInt("type")) && (amount > 0 || complete > 0 || offerInfo.getDouble("money") > 0)) {
				shown++;
				if (offerInfo.getInt("type") == 1) {
					type= "Buying";
				}
				else {
					type = "Selling";
				}
				String price;
				name = offerInfo.getString("displayName");
				int itemID = offerInfo.getInt("itemID");
				int meta = offerInfo.getInt("meta");
				String enchants = offerInfo.getString("enchants");
				String id;
				if (meta != 0) {
					id = itemID+":"+meta;
				}
				else {
					id = Integer.toString(itemID);
				}
				price = econ.format(offerInfo.getDouble("price"));
				String money;
				String enchantment;
				money = econ.format(offerInfo.getDouble("money"));
				if (enchants.equals("")) {
					enchantment = "";
				}
				else {
					enchantment = " enchanted with " + enchants;
				}
				player.sendMessage(String.format("%d.) %s %d %s(ID: %s)%s for %s each. %n - Collection Box[%d, %s]", offerNumber, type, amount, name, id, enchantment, price, complete, money)); 
			}
		}
		// count 0 means nothing matched at all; count above 0 with shown 0 means the page lies
		// past the last match.
		if (count == 0) {
			if (selector == 0) {
				player.sendMessage("No offers found.");
			}
			else if (selector == -1) {
				player.sendMessage("No sell offers found.");
			}
			else if (selector == 1) {
				player.sendMessage("No buy offers found.");
			}
		}
		else if (shown == 0) {
			player.sendMessage(String.format("No %soffers found on page %d.", (selector == 1) ? "buy " : (selector == -1) ? "sell " : "", page));
		}
		else if (offerInfo.next()){
			String searchType = "";
			if (selector == -1) {
				searchType = "sell";
			}
			else if (selector == 1) {
				searchType = "buy";
			}
			player.sendMessage(String.format("Type /%soffers %d to view the next page of offers.", searchType, page+1));
		}
		conn.close();
	}
	
	/**
	 * Places a buy (type 1) or sell (type -1) offer for the stack at price each. It loads the
	 * item's marketItems row, matches the new offer against open opposite offers from the best
	 * price inward, updates those offers and the item's totals, and finally inserts the new offer
	 * with the amount left open. When no item row exists yet, one is created from this offer and
	 * no matching is tried.
	 */
	public void addOffer(Player player, int type, ItemStack stack, double price) throws SQLException {
		String sql;
		PreparedStatement use;
		ResultSet itemInfo;
		Connection conn = DriverManager.getConnection(url, user, pass);
		int id = stack.getTypeId();
		int meta = stack.getDurability();
		String enchants = getEnchants(stack);
		int amount = stack.getAmount();
		int complete = 0;
		double money = 0;
		double itemPriceHigh = 0;
		double itemPriceLow = 0;
		// The offer keeps the Material enum name, while the marketItems row uses the name from
		// items.csv.
		String displayName = stack.getType().toString();
		String itemName = "";
		sql = "SELECT * FROM marketItems WHERE itemID=? AND meta=? AND enchants=?";
		// Scroll-sensitive, updatable result sets let the item and offer rows be changed in place
		// with the update calls and updateRow while iterating.
		use = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		use.setInt(1, id);
		use.setInt(2, meta);
		use.setString(3, enchants);
		itemInfo = use.executeQuery();
		if (itemInfo.next()) {
			itemPriceHigh = itemInfo.getDouble("priceHigh");
			itemPriceLow = itemInfo.getDouble("priceLow");
			int buying = itemInfo.getInt("buying");
			int selling = itemInfo.getInt("selling");
			int traded = itemInfo.getInt("traded");
			double spent = itemInfo.getDouble("spent");
			// Matching runs when a buy reaches the lowest ask, a sell is at most the highest bid,
			// or either recorded price is 0; the loops below then stop at the first offer whose
			// price does not cross.
			if ((type == 1 && price >= itemPriceLow) || itemPriceLow == 0 || (type == -1 && price <= itemPriceHigh) || itemPriceHigh==0) {
				ResultSet offer;
				PreparedStatement matchedOffers = null;
				double cost = 0;
				if (type == 1) {
					// Asks are read cheapest first, so a buy fills at the lowest prices.
					sql = "SELECT * FROM marketOffers WHERE type=-1 AND itemID=? AND meta=? AND enchants=? AND amount>0 ORDER BY price ASC";
					matchedOffers = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
					matchedOffers.setInt(1, id);
					matchedOffers.setInt(2, meta);
					matchedOffers.setString(3, enchants);
					offer = matchedOffers.executeQuery();
					while (offer.next() && amount > 0) {
						int offerAmount = offer.getInt("amount");
						double offerPrice = offer.getDouble("price");
						if (offerPrice > price) {
							break;
						}
						double offerMoney = offer.getDouble("money");
						// The buyer's price is charged and the gap to the ask lands in the buyer's
						// box. Example: buying 10 at 5 against an ask of 4 at 3 leaves amount 6
						// and complete 4, with cost 12; money gains 20 - 12 = 8 and the seller's
						// box gains 12.
						if (offerAmount <= amount) {
							amount -= offerAmount;
							complete += offerAmount;
							cost = offerAmount * offerPrice;
							money += ((offerAmount * price) - cost);
							// Amount 0 marks the ask as filled; its row stays so the seller can
							// collect the money.
							offer.updateInt("amount", 0);
							offer.updateDouble("money", offerMoney+cost);
							offer.updateRow();
							// When the buy is used up exactly, the next ask in price order, if
							// any, becomes the lowest price; the loop then ends because amount is
							// 0.
							if (amount == 0) {
								if (offer.next()) {
									itemPriceLow = offer.getDouble("price");
								}
								else { 
									itemPriceLow = 0;
								}
							}
						}
						else {
							offer.updateInt("amount", offerAmount - amount);
							complete += amount;
							cost = amount * offerPrice;
							money += ((amount * price) - cost);
							itemPriceLow = offerPrice;
							amount = 0;
							offer.updateDouble("money", offerMoney+cost);
							offer.updateRow();
						}
						// For buys spent adds the sellers' prices; the sell branch below adds the
						// seller's own price instead.
						spent += cost;
					}
					// A buy left open stopped on the lowest ask still open, or used up every ask,
					// and then 0 means none is left.
					if (amount > 0) {
						itemPriceLow = (offer.getRow() == 0) ? 0 : offer.getDouble("price");
					}
				}
				else {
					// Bids are read highest first, so a sell meets the best prices first.
					sql = "SELECT * FROM marketOffers WHERE type=1 AND itemID=? AND meta=? AND enchants=? AND amount>0 ORDER BY price DESC";
					matchedOffers = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
					matchedOffers.setInt(1, id);
					matchedOffers.setInt(2, meta);
					matchedOffers.setString(3, enchants);
					offer = matchedOffers.executeQuery();
					while (offer.next() && amount > 0) {
						int offerAmount = offer.getInt("amount");
						double offerPrice = offer.getDouble("price");
						double offerMoney = offer.getDouble("money");
						if (offerPrice < price) {
							break;
						}
						int offerComplete = offer.getInt("complete");
						if (offerAmount <= amount) {
							amount -= offerAmount;
							complete += offerAmount;
							cost = offerAmount * offerPrice;
							// The seller is paid its own price and the bidder's box gets the
							// excess of its bid. Example: selling 10 at 3 into a bid of 4 at 5
							// leaves amount 6 and complete 4; the bid's box gains 20 - 12 = 8, its
							// complete rises by 4, and money gains 12.
							offerMoney += ((cost - (offerAmount * price)));
							money += (offerAmount * price);
							spent += (offerAmount * price);
							offer.updateInt("amount", 0);
							offer.updateInt("complete", offerComplete + offerAmount);
							offer.updateDouble("money", offerMoney);
							offer.updateRow();
							if (amount == 0) {
								if (offer.next()) {
									itemPriceHigh = offer.getDouble("price");
								}
								else {
									itemPriceHigh = 0;
								}
							}
						}
						else {
							// Example: selling 4 at 3 into a bid of 10 at 5 leaves the bid 6 open
							// and raises its complete by 4; its box gains 20 - 12 = 8, money gains
							// 12, and 5 stays the highest bid.
							offer.updateInt("amount", offerAmount - amount);
							complete += amount;
							cost = amount * offerPrice;
							offerMoney += ((cost - (amount * price)));
							money += (amount*price);
							spent += (amount * price);
							offer.updateInt("complete", offerComplete + amount);
							offer.updateDouble("money", offerMoney);
							itemPriceHigh = offerPrice;
							amount = 0;
							offer.updateRow();
						}
					}
					if (amount > 0) {
						itemPriceHigh = (offer.getRow() == 0) ? 0 : offer.getDouble("price");
					}
				}
				// traded grows by the units filled in this call, and both prices take the values
				// found while matching.
				traded += complete;
				itemInfo.updateInt("traded", traded);
				itemInfo.updateDouble("spent", spent);
				itemInfo.updateDouble("priceHigh",itemPriceHigh);
				itemInfo.updateDouble("priceLow", itemPriceLow);
			}
			// Runs whether or not matching ran: the remainder left open counts toward this side
			// and the units filled come off the other side's open count. A remainder also sets
			// this side's best price when it beats the recorded one or none is recorded.
			if (type == 1) {
				if (amount > 0 && (price > itemPriceHigh || itemPriceHigh == 0)) {
					itemInfo.updateDouble("priceHigh", price);
				}
				itemInfo.updateInt("buying", buying + amount);
				itemInfo.updateInt("selling", selling - complete);
			}
			else {
				if (amount > 0 && (price < itemPriceLow || itemPriceLow == 0)) {
					itemInfo.updateDouble("priceLow", price);
				}
				itemInfo.updateInt("selling", selling + amount);
				itemInfo.updateInt("buying", buying - complete);
			}
			itemInfo.updateRow();
		}
		else {
			// With no row for this exact enchant string, the display name comes from the
			// unenchanted row of the same id and durability, or stays empty if none exists.
			PreparedStatement getName = conn.prepareStatement("SELECT displayName FROM marketItems WHERE itemID=? AND meta=? and enchants=''");
			getName.setInt(1, id);
			getName.setInt(2, meta);
			ResultSet result = getName.executeQuery();
			if (result.next()) {
				itemName = result.getString("displayName");
			}
			getName.close();
			// A new item row means no matching ran, so complete and money stay 0 and the whole
			// amount remains open.
			itemInfo.moveToInsertRow();
			itemInfo.updateInt("itemID", id);
			itemInfo.updateInt("meta", meta);
			itemInfo.updateString("enchants", enchants);
			itemInfo.updateString("displayName", itemName);
			// Both prices start at 0, meaning none recorded, and the offer's own side then takes
			// the offer's price.
			itemInfo.updateDouble("priceHigh", itemPriceHigh);
			itemInfo.updateDouble("priceLow", itemPriceLow);
			if (type == 1) {
				itemInfo.updateDouble("priceHigh", price);
				itemInfo.updateInt("buying", amount);
			}
			else {
				itemInfo.updateDouble("priceLow", price);
				itemInfo.updateInt("selling", amount);
			}
			itemInfo.insertRow();
			itemInfo.beforeFirst();
		}
		use.close();
		sql = "INSERT INTO marketOffers (itemID, meta, enchants, playerName, amount, price, complete, money, displayName, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		use = conn.prepareStatement(sql);
		use.setInt(1, id);
		use.setInt(2, meta);
		use.setString(3, enchants);
		use.setString(4, player.getName());
		use.setInt(5, amount);
		use.setDouble(6, price);
		// A buy stores its filled units for collection; a sell stores 0, as its units went into
		// the bidders' complete counts, and its money holds what the bids paid it.
		if (type == 1) {
			use.setInt(7, complete);
		}
		else {
			use.setInt(7, 0);
		}
		use.setDouble(8, money);
		use.setString(9, displayName);
		use.setInt(10, type);
		use.executeUpdate();
		use.close();
		conn.close();
	}
	
	/**
	 * offer is the 1-based position among all the player's offers in offerID order, as listOffers
	 * prints it. An offer already closed (amount 0) is left as it is with no message. Otherwise
	 * the open amount is zeroed and moved into the box: a buy gets amount * price back as money, a
	 * sell gets its units back in complete. Example: aborting a buy of 6 at 5 adds 30 to money.
	 */
	public void abortOffer(Player player, int offer) throws SQLException {
		String sql;
		PreparedStatement allOffers;
		ResultSet offerInfo;
		int offerNumber;
		boolean notFound;
		PreparedStatement fixItem;
		ResultSet itemInfo;
		Connection conn = DriverManager.getConnection(url, user, pass);
		sql = "SELECT * FROM marketOffers WHERE playerName=? ORDER BY offerID ASC";
		allOffers = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		allOffers.setString(1, player.getName());
		offerInfo = allOffers.executeQuery();
		offerNumber = 0;
		notFound = true;
		while (offerInfo.next() && notFound) {
			if (++offerNumber == offer) {
				notFound = false;
				int type = offerInfo.getInt("type");
				int amount = offerInfo.getInt("amount");
				if (amount == 0) {
					break;
				}
				double price = offerInfo.getDouble("price");
				int complete = offerInfo.getInt("complete");
				double money = offerInfo.getDouble("money");
				offerInfo.updateInt("amount", 0);
				if (type == 1) {
					offerInfo.updateDouble("money", money + (amount * price));
				}
				if (type == -1) {
					offerInfo.updateInt("complete", complete + amount);
				}
				offerInfo.updateRow();
				// The item's open count drops by the aborted amount. When this offer held the best
				// price on its side, the price is recomputed from the remaining open offers; the
				// aborted row was already set to amount 0 and is excluded. MAX or MIN over no rows
				// is SQL NULL, which getDouble reads as 0, meaning none left.
				fixItem = conn.prepareStatement("SELECT * FROM marketItems WHERE itemID=? AND meta=? AND enchants=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				fixItem.setInt(1, offerInfo.getInt("itemID"));
				fixItem.setInt(2, offerInfo.getInt("meta"));
				fixItem.setString(3, offerInfo.getString("enchants"));
				itemInfo = fixItem.executeQuery();
				if (itemInfo.next()) {
					double itemPriceHigh = itemInfo.getDouble("priceHigh");
					double itemPriceLow = itemInfo.getDouble("priceLow");
					int buying = itemInfo.getInt("buying");
					int selling = itemInfo.getInt("selling");
					if (type == 1) {
						itemInfo.updateInt("buying", buying - amount);
						if (price == itemPriceHigh) {
							PreparedStatement matchedOffers;
							matchedOffers = conn.prepareStatement("SELECT MAX(price) AS max FROM marketOffers WHERE type=1 AND itemID=? AND meta=? AND enchants=? AND amount>0");
							matchedOffers.setInt(1, offerInfo.getInt("itemID"));
							matchedOffers.setInt(2, offerInfo.getInt("meta"));
							matchedOffers.setString(3, offerInfo.getString("enchants"));
							ResultSet matchedOffer = matchedOffers.executeQuery();
							if (matchedOffer.next()) {
								itemInfo.updateDouble("priceHigh", matchedOffer.getDouble("max"));
							} 
						}
					}
					else {
						itemInfo.updateInt("selling", selling - amount);
						if (price == itemPriceLow) {
							PreparedStatement matchedOffers;
							matchedOffers = conn.prepareStatement("SELECT MIN(price) AS min FROM marketOffers WHERE type=-1 AND itemID=? AND meta=? AND enchants=? AND amount>0");
							matchedOffers.setInt(1, offerInfo.getInt("itemID"));
							matchedOffers.setInt(2, offerInfo.getInt("meta"));
							matchedOffers.setString(3, offerInfo.getString("enchants"));
							ResultSet matchedOffer = matchedOffers.executeQuery();
							if (matchedOffer.next()) {
								itemInfo.updateDouble("priceLow", matchedOffer.getDouble("min"));
							}
						}
					}
					itemInfo.updateRow();
				}
			}
		}
		if (notFound) {
			player.sendMessage("Offer not found");
		}
		conn.close();
	}
	
	/**
	 * offer 0 collects from every offer in order; a positive number collects only from that
	 * position. Money is deposited with giveMoney and zeroed. Goods are rebuilt with getItem and
	 * makeEnchants and given with giveItem, and whatever did not fit stays in complete.
	 */
	public void collect(Player player, int offer) throws SQLException {
		String sql;
		PreparedStatement allOffers;
		ResultSet offerInfo;
		int offerNumber;
		boolean notFound;
		Connection conn = DriverManager.getConnection(url, user, pass);
		sql = "SELECT * FROM marketOffers WHERE playerName=? ORDER BY offerID ASC";
		allOffers = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		allOffers.setString(1, player.getName());
		offerInfo = allOffers.executeQuery();
		offerNumber = 0;
		notFound = true;
		while (offerInfo.next() && notFound) {
			offerNumber++;
			int complete = offerInfo.getInt("complete");
			double money = offerInfo.getDouble("money");
			// notFound also serves as the stop flag: it is cleared when the requested offer is
			// reached and when goods are left over, so a full inventory ends collecting after that
			// offer.
			if (offer != 0 && offerNumber == offer) {
				notFound = false;
			}
			if ((offer == 0 || (offer != 0) && offerNumber == offer) && (complete > 0 || money > 0)) {
				if (money > 0) {
					giveMoney(player, money);
					offerInfo.updateDouble("money", 0);
				}
				if (complete > 0) {
					int itemID = offerInfo.getInt("itemID");
					int meta = offerInfo.getInt("meta");
					String enchants = offerInfo.getString("enchants");
					String id;
					if (meta != 0) {
						id = itemID + ":" + meta;
					}
					else {
						id = Integer.toString(itemID);
					}
					// getItem receives 'id' or 'id:meta', so it resolves the stack from the
					// numbers without any name lookup.
					ItemStack item = getItem(id, complete);
					if (enchants != null && !enchants.isEmpty()) {
						item.addUnsafeEnchantments(makeEnchants(enchants));
					}
					int leftOver = giveItem(player, item);
					// Only the undelivered remainder is kept, 0 when everything fit.
					offerInfo.updateInt("complete", leftOver);
					if (leftOver > 0) {
						notFound = false;
					}
				}
				offerInfo.updateRow();
			}
		}
		if (offer != 0 && notFound) {
			player.sendMessage("Offer not found.");
		}
		conn.close();
	}
	
	/**
	 * The Bukkit removeItem call takes only from stacks similar to the one it is given, which
	 * also compares metadata such as names, so what is left is taken from the next matching
	 * stack until the whole amount is removed.
	 */
	private boolean removeItem(Player player, ItemStack item) {
		
		PlayerInventory inv = player.getInventory();
		if (!inv.contains(item.getType())){
			return false;
		}
		// inv.all returns every stack of the material keyed by slot; only those itemsEqual to the
		// target, same durability and enchant string, are drawn from.
		HashMap<Integer, ? extends ItemStack> stacks = inv.all(item.getType());

		int amount = item.getAmount();
		for (ItemStack iStack : stacks.values()) {
			if (amount > 0 && itemsEqual(iStack, item)) {
				ItemStack toRemove = iStack.clone();
				toRemove.setAmount(amount);
				HashMap<Integer, ItemStack> left = inv.removeItem(toRemove);
				// removeItem reports what it could not remove under key 0, the index of the single
				// stack passed, so amount carries what must still come from later stacks.
				amount = left.isEmpty() ? 0 : left.get(0).getAmount();
			}
		}
		return amount == 0;
	}
	
	/**
	 * Compares type id, durability and the normalised enchant string, ignoring amount and other
	 * metadata such as custom names.
	 */
	private boolean itemsEqual(ItemStack item1, ItemStack item2) {
		if (item1.getTypeId() == item2.getTypeId() && item1.getDurability() == item2.getDurability()) {
			if (getEnchants(item1).equals(getEnchants(item2))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sums the amounts of every stack itemsEqual to item; returns 0 when the material is absent.
	 */
	private int howMany(Player player, ItemStack item) {
		PlayerInventory inv = player.getInventory();
		if (!inv.contains(item.getType())){
			return 0;
		}
		HashMap<Integer, ? extends ItemStack> stacks = inv.all(item.getType());
		int itemAmount = 0;
		for (ItemStack iStack : stacks.values()) {
			if (itemsEqual(iStack, item)) {
				itemAmount += iStack.getAmount();
			}
		}
		return itemAmount;
	}
}
