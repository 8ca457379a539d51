/*
 * Shows market statistics for one item. After permission and argument checks, the command builds a
 * single-item ItemStack from the held item or a named item, optionally applies an enchantment
 * list, and passes it to checkMarket. checkMarket opens its own JDBC connection with the MySQL
 * settings read from the config at construction. It looks the item up in marketItems by type id,
 * durability and enchantment string, then sends either a colored summary or a no-information
 * notice.
 */
package com.talvavex.market.command;

import com.talvavex.market.Market;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Checks the stats of various market items
 */
public class CommandCheck implements CommandExecutor{
	
	private Market plugin;
	/**
	 * Connection settings are read once from the plugin config, so config changes made after this
	 * object is created are not picked up.
	 */
	private String url, user, pass;
	
	public CommandCheck (Market pl) {
		plugin = pl;
		this.url = pl.getConfig().getString("MySQLDB.URL");
		this.user = pl.getConfig().getString("MySQLDB.Username");
		this.pass = pl.getConfig().getString("MySQLDB.Password");
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("You must be a player to use this command.");
			return true;
		}
		Player player = (Player) sender;
		if (!player.hasPermission("Market.*") && !player.hasPermission("Market.check")) {
			sender.sendMessage("You do not have permisson to use /check.");
			return true;
		}
		if (args.length > 2) {
			sender.sendMessage("Too many arguments!");
			return false;
		} else if (args.length < 1) {
			sender.sendMessage("Too few arguments!");
			return false;
		}
		ItemStack item;
		// Amount is fixed at 1 because only the item's identity matters for the lookup.
		int amount = 1;
		String enchants = "";
		if (args[0].equalsIgnoreCase("hand")) {
			ItemStack hand = player.getItemInHand();
			if (hand == null) {
				sender.sendMessage("Item not found in hand.");
				return false;
			} else if (hand.getType() == Material.ENCHANTED_BOOK) {
				sender.sendMessage("You cannnot buy or sell enchanted books on the market!");
				return true;
			}
			item = new ItemStack(hand.getType(), amount, hand.getDurability());
			enchants = plugin.getEnchants(hand);
		} else {
			item = plugin.getItem(args[0], amount);
			if (item == null) {
				sender.sendMessage("Item not found.");
				return false;
			} else if (item.getType() == Material.ENCHANTED_BOOK) {
				sender.sendMessage("You cannnot buy or sell enchanted books on the market!");
				return true;
			}
		}
		// A second argument is accepted only when it equals, ignoring case, getEnchants' form of
		// it, and it then replaces the held item's enchantments.
		if (args.length == 2 && args[1] != null && args[1].equalsIgnoreCase(plugin.getEnchants(args[1]))) {
			enchants = plugin.getEnchants(args[1]);
		} else if (args.length == 2 && args[1] != null) {
			sender.sendMessage("Invalid enchantment name.");
			return false;
		}
		if (!enchants.isEmpty()) {
			item.addUnsafeEnchantments(plugin.makeEnchants(enchants));
		}
		try {
			this.checkMarket(player, item);
		} catch (SQLException e) {
			sender.sendMessage("Error checking market.");
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Throws SQLException back to onCommand, which reports the error to the player.
	 */
	private void checkMarket(Player player, ItemStack item) throws SQLException {
		int id = item.getTypeId();
		int meta = item.getDurability();
		// The enchantment string is recomputed from the final stack so the lookup key matches
		// whatever was applied in onCommand.
		String enchants = plugin.getEnchants(item);
		
		Connection conn = DriverManager.getConnection(url, user, pass);
		PreparedStatement checkItem = conn.prepareStatement("SELECT * FROM marketItems WHERE itemID=? AND meta=? AND enchants=?");
		checkItem.setInt(1, id);
		checkItem.setInt(2, meta);
		checkItem.setString(3, enchants);
		ResultSet itemInfo = checkItem.executeQuery();
		// Only the first matching row is shown.
		if (itemInfo.next()) {
			// The Id field shows type:durability when durability is above 0, e.g. 35:14, and
			// otherwise just the type id; & codes are turned into color codes.
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.format("&6=============%n&eName: &b%s%n&eId: &b%s%n&eEnchantments: &b%s%n&eTotal For Purchase: &b%s%n&eTotal For Sale: &b%s%n&eLowest Selling Price: &b%s%n&eHighest Buying Price: &b%s%n&6=============",
													itemInfo.getString("displayName"),
													(meta > 0) ? id  + ":" + meta : 
													id, itemInfo.getString("enchants"), itemInfo.getInt("buying"),
													itemInfo.getInt("selling"), itemInfo.getDouble("priceLow"), itemInfo.getDouble("priceHigh"))));
		} else {
			player.sendMessage(ChatColor.YELLOW + "No Information Available.");
		}
		itemInfo.close();
		checkItem.close();
		conn.close();
	}
	
}
