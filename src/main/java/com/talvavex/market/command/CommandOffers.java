/*
 * Shows the sending player one page of their offers through Market.listOffers, filtered by a
 * selector and named by a command name that the constructor fixes. The public constructor gives
 * all offers under "offers", and the two subclasses pass 1 or -1 with their own names. The name
 * also forms the permission node and the refusal text, so "buyoffers" checks Market.buyoffers.
 */
package com.talvavex.market.command;

import com.talvavex.market.Market;

import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /offers, and through its subclasses /buyoffers and /selloffers
 */
public class CommandOffers implements CommandExecutor{
	
	private Market plugin;
	/**
	 * The listOffers selector (0 all, 1 buys, -1 sells) and the command's name.
	 */
	private int selector;
	private String name;
	
	public CommandOffers (Market pl) {
		this(pl, 0, "offers");
	}
	
	protected CommandOffers (Market pl, int selector, String name) {
		plugin = pl;
		this.selector = selector;
		this.name = name;
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("You must be a player to use this command!");
			return true;
		} else if (args.length > 1) {
			sender.sendMessage("Too many arguments!");
			return false;
		}
		
		Player player = (Player) sender;
		if (!player.hasPermission("Market.*") && !player.hasPermission("Market." + name)) {
			sender.sendMessage("You do not have permission to use /" + name + ".");
			return true;
		}
		// Without an argument the first page is shown.
		int page = 1;
		// A given argument must be a whole page number from 1; "/offers x" or "/offers 0" returns
		// false, which adds the usage line.
		if (args.length == 1) {
			try {
				page = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				sender.sendMessage("Invalid page number.");
				return false;
			}
			if (page < 1) {
				sender.sendMessage("Invalid page number.");
				return false;
			}
		}
		try {
			plugin.listOffers(player, page, selector);
		} catch (SQLException e) {
			// Returning true after an SQL error keeps the usage line from following this message.
			sender.sendMessage("Error listing offers.");
			e.printStackTrace();
		}
		return true;
	}

}
