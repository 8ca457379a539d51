package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says of the plug-in.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	/**
	 * A missing name, version or main later reads as the text "null" here, while Bukkit's
	 * constructor throws InvalidDescriptionException.
	 */
	public PluginDescriptionFile(InputStream in) throws IOException {
		yaml = FileConfiguration.load(in);
	}

	public String getName() {
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	public String getMain() {
		return String.valueOf(yaml.get("main"));
	}

	/** The usage line of each command, by its name. */
	public Map<String, String> getUsages() {
		Map<String, String> usages = new HashMap<String, String>();
		Object commands = yaml.get("commands");
		if (commands instanceof Map) {
			for (Map.Entry<?, ?> command : ((Map<?, ?>) commands).entrySet()) {
				Object usage = command.getValue() instanceof Map ? ((Map<?, ?>) command.getValue()).get("usage") : null;
				usages.put(command.getKey().toString(), usage == null ? null : usage.toString());
			}
		}
		return usages;
	}
}
