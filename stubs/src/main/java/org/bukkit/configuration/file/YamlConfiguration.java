// Stand-in for the Bukkit API (see README.md): a configuration read from a YAML file or stream.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	/** Empty when the file does not exist. */
	public static YamlConfiguration loadConfiguration(File file){
		try{
			return loadConfiguration(new FileInputStream(file));
		}catch(FileNotFoundException e){
			return new YamlConfiguration();
		}
	}

	public static YamlConfiguration loadConfiguration(InputStream stream){
		YamlConfiguration config = new YamlConfiguration();
		try(InputStream in = stream){
			Map<String, Object> values = new Yaml().load(in);
			if(values != null) config.root.putAll(values);
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
		return config;
	}
}
