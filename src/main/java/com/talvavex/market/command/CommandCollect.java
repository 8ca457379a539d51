/*
 * Parses an optional offer ID for the collect command and passes it to the plugin's collect
 * method, with 0 standing for the no-argument case.
 */
package com.talvavex.market.command;

import com.talvavex.market.Market;

import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandCollect implements CommandExecutor{
	
	private Market plugin;
	
	public CommandCollect (Market pl) {
		plugin = pl;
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
		if (!player.hasPermission("Market.*") && !player.hasPermission("Market.collect")) {
			sender.sendMessage("You do not have permission to use /collect.");
			return true;
		}
		int offer = 0;
		if (args.length == 1) {
			try {
				offer = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				sender.sendMessage("Invalid Offer ID.");
				return false;
			}
			// An explicit 0 is allowed and is passed to collect exactly as if no argument had been
			// given.
			if (offer < 0) {
				sender.sendMessage("Invalid Offer ID.");
				return false;
			}
		}
		try {
			plugin.collect(player, offer);
			// The reply is plural when the ID is 0.
			if (offer == 0)
				sender.sendMessage("Offers collected");
			else
				sender.sendMessage("Offer Collected");
		} catch (SQLException e) {
			sender.sendMessage("Error Collecting Offer(s).");
			e.printStackTrace();
		}
		return true;
	}

}
