package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in server, the host's part: loads plugin.yml from the class path, creates the plug-in
 * with the data folder FOLDER/plugins/NAME, registers a plug-in named Vault with an in-memory
 * economy and Permission and Chat providers, enables the plug-in and reads lines from standard
 * input until its end, then disables it:
 *   PLAYER /COMMAND [ARGS]    that player runs the command (players are made on first use)
 *   console /COMMAND [ARGS]   the console runs it
 *   op PLAYER                 the player holds every permission
 *   perm PLAYER PERMISSION    the player holds that permission
 *   give PLAYER ID[:META] AMOUNT [NAME:LEVEL,...]   items into the first free slots
 *   money PLAYER AMOUNT       a deposit into the economy
 *   inv PLAYER, balance PLAYER    print the filled slots or the balance
 * Usage: java org.bukkit.Server FOLDER
 */
public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Bank bank = new Bank();
	private final PrintStream out;
	private final CommandSender console;

	public Server(PrintStream out) {
		this.out = out;
		this.console = message -> print(out, "console", message);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		new Server(System.out).run(new File(args[0]), new BufferedReader(new InputStreamReader(System.in)));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	/**
	 * Exact match here; Bukkit's lookup lowercases the name and also finds aliases.
	 */
	public PluginCommand getPluginCommand(String name) {
		return commands.get(name);
	}

	public void run(File folder, BufferedReader in) throws Exception {
		PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		for (Map.Entry<String, String> command : description.getUsages().entrySet()) {
			commands.put(command.getKey(), new PluginCommand(command.getValue()));
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).newInstance();
		plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
		pluginManager.addPlugin("Vault", new JavaPlugin());
		pluginManager.addPlugin(description.getName(), plugin);
		servicesManager.register(Economy.class, bank);
		servicesManager.register(Permission.class, new Permission() {});
		servicesManager.register(Chat.class, new Chat() {});
		pluginManager.enablePlugin(plugin);
		if (!plugin.isEnabled()) {
			out.println(description.getName() + " is disabled; its commands are refused.");
		}
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.trim().isEmpty()) {
				try {
					handle(plugin, line.trim().split(" +"));
				} catch (RuntimeException e) {
					out.println("Bad input: " + line + " (" + e + ")");
				}
			}
		}
		pluginManager.disablePlugin(plugin);
	}

	private void handle(JavaPlugin plugin, String[] w) {
		if (w.length > 1 && w[1].startsWith("/")) {
			CommandSender sender = w[0].equals("console") ? console : player(w[0]);
			String label = w[1].substring(1);
			PluginCommand command = commands.get(label.toLowerCase());
			if (command == null) {
				sender.sendMessage("Unknown command.");
			} else if (!plugin.isEnabled()) {
				sender.sendMessage(plugin.getDescription().getName() + " is disabled; /" + label + " is refused.");
			} else {
				try {
					command.execute(sender, label, Arrays.copyOfRange(w, 2, w.length));
				} catch (RuntimeException e) {
					sender.sendMessage("An internal error occurred while attempting to perform this command");
					e.printStackTrace();
				}
			}
		} else if (w[0].equals("op") && w.length == 2) {
			player(w[1]).setOp(true);
		} else if (w[0].equals("perm") && w.length == 3) {
			player(w[1]).addPermission(w[2]);
		} else if (w[0].equals("give") && (w.length == 4 || w.length == 5)) {
			give(player(w[1]), w[2], Integer.parseInt(w[3]), w.length == 5 ? w[4] : "");
		} else if (w[0].equals("money") && w.length == 3) {
			bank.depositPlayer(w[1], Double.parseDouble(w[2]));
		} else if (w[0].equals("inv") && w.length == 2) {
			PlayerInventory inventory = player(w[1]).getInventory();
			for (int slot = 0; slot < inventory.getSize(); slot++) {
				ItemStack item = inventory.getItem(slot);
				if (item != null) {
					out.println("[" + w[1] + "] slot " + slot + ": " + item.getTypeId() + ":" + item.getDurability() + " x" + item.getAmount() + " " + new TreeMap<Enchantment, Integer>(item.getEnchantments()));
				}
			}
		} else if (w[0].equals("balance") && w.length == 2) {
			out.println("[" + w[1] + "] balance " + bank.format(bank.getBalance(w[1])));
		} else {
			out.println("Unknown input: " + String.join(" ", w));
		}
	}

	private Player player(String name) {
		if (!players.containsKey(name)) {
			players.put(name, new Player(name, out));
		}
		return players.get(name);
	}

	private void give(Player player, String id, int amount, String enchants) {
		String[] data = id.split(":");
		ItemStack item = new ItemStack(Material.getMaterial(Integer.parseInt(data[0])), amount, data.length > 1 ? Short.parseShort(data[1]) : 0);
		for (String enchant : enchants.split(",")) {
			if (!enchant.isEmpty()) {
				String[] info = enchant.split(":");
				item.addUnsafeEnchantments(Collections.singletonMap(Enchantment.getByName(info[0].toUpperCase()), Integer.parseInt(info[1])));
			}
		}
		for (int slot = 0; slot < player.getInventory().getSize() && amount > 0; slot++) {
			if (player.getInventory().getItem(slot) == null) {
				ItemStack stack = item.clone();
				stack.setAmount(Math.min(amount, item.getMaxStackSize()));
				amount -= stack.getAmount();
				player.getInventory().setItem(slot, stack);
			}
		}
	}

	/** Prints each line of a message to a player or the console as "[name] text", colour codes removed. */
	public static void print(PrintStream out, String name, String message) {
		for (String line : message.replaceAll("\u00A7.", "").split("\r?\n")) {
			out.println("[" + name + "] " + line);
		}
	}

	/** The in-memory economy behind Vault's Economy: balances by player name, two decimals. */
	static class Bank implements Economy {
		private final Map<String, Double> balances = new HashMap<String, Double>();

		public double getBalance(String playerName) {
			Double balance = balances.get(playerName);
			return balance == null ? 0 : balance;
		}

		public EconomyResponse depositPlayer(String playerName, double amount) {
			balances.put(playerName, getBalance(playerName) + amount);
			return new EconomyResponse(true);
		}

		public EconomyResponse withdrawPlayer(String playerName, double amount) {
			if (amount > getBalance(playerName)) {
				return new EconomyResponse(false);
			}
			balances.put(playerName, getBalance(playerName) - amount);
			return new EconomyResponse(true);
		}

		public String format(double amount) {
			return String.format("%.2f", amount);
		}
	}
}
