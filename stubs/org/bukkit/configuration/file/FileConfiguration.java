package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a YAML file read and written with SnakeYAML, with
 * defaults (the jar's config.yml) for what the file lacks. Paths are dotted, "MySQLDB.URL".
 */
public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;

	public FileConfiguration(File file, InputStream defaults) throws IOException {
		this.values = file.exists() ? load(new FileInputStream(file)) : new LinkedHashMap<String, Object>();
		this.defaults = defaults == null ? new LinkedHashMap<String, Object>() : load(defaults);
	}

	/** Bukkit's options object; here the configuration takes its one option itself. */
	public FileConfiguration options() {
		return this;
	}

	/** With true, the defaults that the file lacks are written with it. */
	public void copyDefaults(boolean value) {
		if (value) {
			merge(defaults, values);
		}
	}

	public String getString(String path) {
		Object value = get(values, path);
		if (value == null) {
			value = get(defaults, path);
		}
		return value == null ? null : value.toString();
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// Missing parent folders make this fail; Bukkit's save creates them.
		Writer writer = new FileWriter(file);
		new Yaml(options).dump(values, writer);
		writer.close();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> load(InputStream in) throws IOException {
		Object data = new Yaml().load(in);
		in.close();
		// A non-mapping document loads as empty here; Bukkit throws InvalidConfigurationException.
		return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<String, Object>();
	}

	private static Object get(Map<?, ?> map, String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> from, Map<String, Object> into) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			Object mine = into.get(entry.getKey());
			if (mine == null) {
				into.put(entry.getKey(), entry.getValue());
			} else if (mine instanceof Map && entry.getValue() instanceof Map) {
				merge((Map<String, Object>) entry.getValue(), (Map<String, Object>) mine);
			}
		}
	}
}
