/*
 * Handles the buy command for players by checking permission and argument count, parsing an amount
 * and a unit price, and building an ItemStack from either the held item or a looked-up name.
 * Enchantments come from the held item or from an optional fourth argument, which replaces them.
 * The full cost is withdrawn through the plugin before the offer is stored, and it is refunded if
 * storing fails.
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
 * Buy Command
 * Handles /buy
 */
public class CommandBuy implements CommandExecutor {
	
	private Market plugin;
	
	public CommandBuy (Market pl) {
		plugin = pl;
	}
	
	@Override
	public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("Only a player can use this command.");
			return true;
		}
		Player player = (Player) sender;
		if (!player.hasPermission("Market.*") && !player.hasPermission("Market.buy")) {
			sender.sendMessage("You do not have permission to use /buy.");
			return true;
		}
		// Expects item, amount, price and an optional enchantment list; returning false makes
		// Bukkit print the command's usage text.
		if (args.length > 4) {
			sender.sendMessage("Too many arguments!");
			return false;
		} else if(args.length < 3) {
			sender.sendMessage("Too few arguments!");
			return false;
		}
		int amount = 1;
		double price = 0.0;
		try {
			amount = Integer.parseInt(args[1]);
			price = Double.parseDouble(args[2]);
		} catch (NumberFormatException e) {
			sender.sendMessage("Invalid amount or price!");
			return false;
		}
		// Zero or negative values are refused, which keeps the total cost computed below positive.
		if (amount <= 0 || price <= 0) {
			sender.sendMessage("Invalid amount or price. Must be positive.");
			return true;
		}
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
			// Rebuilds the stack from type, requested amount and durability only, so other data on
			// the held item is not carried over; its enchantments are read as a string and
			// reapplied below.
			item = new ItemStack(hand.getType(), amount, hand.getDurability());
			enchants = plugin.getEnchants(hand);
		} else {
			item = plugin.getItem(args[0], amount);
			if (item == null) {
				sender.sendMessage("Item not found");
				return false;
			} else if (item.getType() == Material.ENCHANTED_BOOK) {
				sender.sendMessage("You cannot buy or sell enchanted books on the market.");
				return true;
			}
		}
		// The argument is accepted only if it equals, ignoring case, the form getEnchants returns
		// for it; that value then overrides any enchantments taken from the hand.
		if (args.length == 4 && args[3] != null && args[3].equalsIgnoreCase(plugin.getEnchants(args[3]))) {
			enchants = plugin.getEnchants(args[3]);
		} else if (args.length == 4 && args[3] != null) {
			sender.sendMessage("Invalid enchantment name. Combine Enchantments like 'Name[:Level],Name[:level]'");
			sender.sendMessage("If no level is provided, it will be taken as level 1");
			return false;
		}
		if (!enchants.isEmpty()) {
			item.addUnsafeEnchantments(plugin.makeEnchants(enchants));
		}
		
		// Total cost is amount times unit price, e.g. 16 at 2.5 gives 40.0, withdrawn before
		// addOffer; the 1 passed there, against -1 in CommandSell, tells the two offer kinds
		// apart.
		double money = amount * price;
		if (plugin.hasMoney(player, money)) {
			plugin.takeMoney(player, money);
			try {
				plugin.addOffer(player, 1, item, price);
				sender.sendMessage("Buy offer added");
			} catch (SQLException e) {
				// Refunds the withdrawn total when the offer could not be stored.
				plugin.giveMoney(player, money);
				sender.sendMessage("Error adding buy offer");
				e.printStackTrace();
				return true;
			}
		} else {
			sender.sendMessage("Not enough money!");
		}
		return true;
	}

}
