/*
 * Deletes every row from marketOffers whose amount, complete and money columns are all zero, using
 * a fresh JDBC connection built from the config's MySQL settings.
 */
package com.talvavex.market.command;

import com.talvavex.market.Market;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandClearOffers implements CommandExecutor {
	private Market plugin;
	private String url, user, pass;
	
	public CommandClearOffers (Market pl) {
		plugin = pl;
		this.url = plugin.getConfig().getString("MySQLDB.URL");
		this.user = plugin.getConfig().getString("MySQLDB.Username");
		this.pass = plugin.getConfig().getString("MySQLDB.Password");
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Only players are checked for permission; non-player senders such as the console skip the
		// check and can always run the cleanup.
		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (!player.hasPermission("Market.*") && !player.hasPermission("Market.admin")) {
				sender.sendMessage("You do not have permission to use /clearoffers");
				return true;
			}
		}
		try {
			Connection conn = DriverManager.getConnection(url, user, pass);
			PreparedStatement clearOffers = conn.prepareStatement("DELETE FROM marketOffers WHERE amount=0 AND complete=0 AND money=0");
			clearOffers.executeUpdate();
			conn.close();
		} catch (SQLException e) {
			sender.sendMessage("Error clearing old offers.");
			e.printStackTrace();
		}
		return true;
	}

}
