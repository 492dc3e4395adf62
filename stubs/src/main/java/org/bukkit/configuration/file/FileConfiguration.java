// Stand-in for the Bukkit API (see README.md): YAML settings by dotted path ("STONE.price"), with
// defaults, written through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	final Map<String, Object> root = new LinkedHashMap<String, Object>();
	private FileConfiguration defaults;
	private String header;
	private boolean copyDefaults;

	/** The value at the path, else the default's, else null. */
	public Object get(String path){
		Object value = root;
		for(String key : path.split("\\.")){
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public double getDouble(String path){
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	public int getInt(String path){
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value){
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for(int i = 0; i < keys.length - 1; i++){
			// An existing value on the path that is not a section makes this cast fail; Bukkit
			// replaces such a value with a new section.
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
		}
		// A null value is stored under the key; Bukkit's set removes the key instead.
		section.put(keys[keys.length - 1], value);
	}

	public void addDefault(String path, Object value){
		if(defaults == null) defaults = new YamlConfiguration();
		defaults.set(path, value);
	}

	public void setDefaults(FileConfiguration defaults){
		this.defaults = defaults;
	}

	/** The options are set on the configuration itself. */
	public FileConfiguration options(){
		return this;
	}

	public void header(String header){
		this.header = header;
	}

	/** When true, save writes the defaults too. */
	public void copyDefaults(boolean copyDefaults){
		this.copyDefaults = copyDefaults;
	}

	public void save(File file) throws IOException {
		Map<String, Object> values = root;
		if(copyDefaults && defaults != null) values = merge(merge(new LinkedHashMap<String, Object>(), defaults.root), root);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		String text = header == null ? "" : "# " + header.replaceAll("\r?\n", "\n# ") + "\n";
		// A missing parent folder makes this throw; Bukkit's save creates the parent folders
		// first.
		Files.writeString(file.toPath(), text + new Yaml(options).dump(values));
	}

	// Copies the values of from into into, section by section; returns into.
	@SuppressWarnings("unchecked")
	private static Map<String, Object> merge(Map<String, Object> into, Map<String, Object> from){
		for(Map.Entry<String, Object> entry : from.entrySet()){
			Object value = entry.getValue();
			if(value instanceof Map){
				Object old = into.get(entry.getKey());
				value = merge(old instanceof Map ? (Map<String, Object>) old : new LinkedHashMap<String, Object>(), (Map<String, Object>) value);
			}
			into.put(entry.getKey(), value);
		}
		return into;
	}
}
