/*
 * Takes /abortoffer from a player holding Market.* or Market.abortoffer, requires exactly one
 * whole number of at least 1, and passes it with the player to Market.abortOffer. A false return,
 * on a wrong argument count or a bad number, makes the server add the command's usage line.
 * Refusals, success and database errors return true, so no usage line follows them.
 */
package com.talvavex.market.command;

import com.talvavex.market.Market;

import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /abortoffer
 */
public class CommandAbortOffer implements CommandExecutor{
	
	private Market plugin;
	
	public CommandAbortOffer (Market pl) {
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
		} else if (args.length < 1) {
			sender.sendMessage("Too few arguments!");
			return false;
		}
		
		Player player = (Player) sender;
		if (!player.hasPermission("Market.*") && !player.hasPermission("Market.abortoffer")) {
			sender.sendMessage("You do not have permission to use /abortoffer.");
			return true;
		}
		// The offer is numbered as /offers shows it, from 1.
		int offer;
		try {
			offer = Integer.parseInt(args[0]);
		} catch (NumberFormatException e) {
			sender.sendMessage("Invalid Offer ID.");
			return false;
		}
		// Zero and negatives stop here, so abortOffer only gets positions from 1 up; "/abortoffer
		// 0" prints this message and then the usage line.
		if (offer < 1) {
			sender.sendMessage("Invalid Offer ID.");
			return false;
		}
		// abortOffer answers "Offer not found" itself.
		try {
			plugin.abortOffer(player, offer);
		} catch (SQLException e) {
			// Still returns true below, so the sender sees only this message and the trace goes to
			// the server's error output.
			sender.sendMessage("Error aborting offer.");
			e.printStackTrace();
		}
		return true;
	}

}
