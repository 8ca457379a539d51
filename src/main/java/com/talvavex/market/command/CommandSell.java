/*
 * Handles the sell command by repeating the buy command's validation and item building, then
 * removing the items from the player's inventory through takeItem and recording a sell offer. If
 * storing the offer fails, the same stack is handed back with giveItem.
 */
package com.talvavex.market.command;

import com.talvavex.market.Market;

import java.sql.SQLException;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Command Sell
 * Handles /sell
 */
public class CommandSell implements CommandExecutor {
	
	private Market plugin;
	
	public CommandSell(Market pl) {
		plugin = pl;
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("You must be a player to use this command.");
			return true;
		}
		Player player = (Player) sender;
		if (!player.hasPermission("Market.*") && !player.hasPermission("Market.sell")) {
			sender.sendMessage("You do not have permission to use /sell.");
			return true;
		}
		if (args.length > 4) {
			sender.sendMessage("Too many arguments!");
			return false;
		} else if (args.length < 3) {
			sender.sendMessage("Too few arguments!");
			return false;
		}
		int amount = 1;
		double price = 0.0;
		try {
			amount  = Integer.parseInt(args[1]);
			price = Double.parseDouble(args[2]);
		} catch (NumberFormatException e) {
			sender.sendMessage("Invalid amount or price!");
			return false;
		}
		// A non-positive amount or price returns false, so Bukkit also prints the usage text.
		if (amount <= 0 || price <= 0) {
			sender.sendMessage("Invalid amount or price! Must be positive.");
			return false;}
		ItemStack item;
		String enchants = "";
		if (args[0].equalsIgnoreCase("hand")) {
			ItemStack hand = player.getItemInHand();
			if (hand == null || hand.getType() == Material.AIR) {
				sender.sendMessage("Item not found in hand.");
				return false;
			} else if (hand.getType() == Material.ENCHANTED_BOOK) {
				sender.sendMessage("You cannot buy or sell enchanted books on the market.");
				return true;
			} else if (hand.getType() == Material.POTION || hand.getType() == Material.SPLASH_POTION) {
				sender.sendMessage("You cannot buy or sell potions on the market currently.");
				return true;
			}
			// Only type, requested amount and durability are kept from the held stack;
			// enchantments are captured as a string and reapplied below.
			item = new ItemStack(hand.getType(), amount, hand.getDurability());
			enchants = plugin.getEnchants(hand);	
		} else {
			item = plugin.getItem(args[0], amount);
			if (item == null) {
				sender.sendMessage("Item not found.");
				return false;
			} else if (item.getType() == Material.ENCHANTED_BOOK) {
				sender.sendMessage("You cannot buy or sell enchanted books on the market.");
				return true;
			}
		}
		// An enchantment argument is taken only when it equals, ignoring case, what getEnchants
		// returns for it, and it then replaces the hand's enchantments.
		if (args.length == 4 && args[3] != null && args[3].equalsIgnoreCase(plugin.getEnchants(args[3]))) {
			enchants = plugin.getEnchants(args[3]);
		} else if (args.length == 4 && args[3] != null) {
			sender.sendMessage("Invalid Enchantment name.");
			return false;
		}
		if (!enchants.isEmpty()) {
			// addUnsafeEnchantments applies levels without Bukkit's usual level and item-type
			// restrictions.
			item.addUnsafeEnchantments(plugin.makeEnchants(enchants));
		}
		// The offer is recorded only when takeItem returns true; on false this method sends
		// nothing itself and returns true.
		if (plugin.takeItem(player, item)) {
			try {
				// -1 marks the sell side, where CommandBuy passes 1; price follows the same
				// per-item convention as in CommandBuy.
				plugin.addOffer(player, -1, item, price);
				sender.sendMessage("Sell offer added.");
			} catch (SQLException e) {
				plugin.giveItem(player, item);
				sender.sendMessage("Error adding sell offer.");
				e.printStackTrace();
			}
		}
		return true;
	}
	
}
