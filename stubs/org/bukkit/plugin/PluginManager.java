package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's PluginManager: the loaded plug-ins by name, enabled and disabled.
 */
public class PluginManager {
	private final Map<String, JavaPlugin> plugins = new HashMap<String, JavaPlugin>();

	public void addPlugin(String name, JavaPlugin plugin) {
		plugins.put(name, plugin);
	}

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	/** A plug-in whose onEnable throws is reported and disabled, as a server does. */
	public void enablePlugin(JavaPlugin plugin) {
		// Only RuntimeException is caught here; Bukkit catches any Throwable.
		try {
			plugin.setEnabled(true);
		} catch (RuntimeException e) {
			plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getName(), e);
			disablePlugin(plugin);
		}
	}

	public void disablePlugin(JavaPlugin plugin) {
		plugin.setEnabled(false);
	}
}
