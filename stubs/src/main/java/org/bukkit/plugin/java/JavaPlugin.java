// Stand-in for the Bukkit API (see README.md): a plug-in's base class, with its data folder,
// config.yml, the resources in its jar and a logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class JavaPlugin {
	private Server server;
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;

	/** Called by the stand-in server when it loads the plug-in; log lines print as "[LEVEL] [name] text". */
	public void init(Server server, String name, File dataFolder){
		this.server = server;
		this.dataFolder = dataFolder;
		dataFolder.mkdirs();
		logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler(){
			@Override
			public void publish(LogRecord record){
				System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
			}

			@Override
			public void flush(){
			}

			@Override
			public void close(){
			}
		});
	}

	public void onEnable(){
	}

	public void onDisable(){
	}

	/** Returning false makes the server show the command's usage. */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	public Server getServer(){
		return server;
	}

	public File getDataFolder(){
		return dataFolder;
	}

	public Logger getLogger(){
		return logger;
	}

	/** config.yml in the data folder, read once. */
	public FileConfiguration getConfig(){
		if(config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		return config;
	}

	public void saveConfig(){
		try{
			getConfig().save(new File(dataFolder, "config.yml"));
		}catch(IOException e){
			logger.severe("Could not save config.yml: " + e);
		}
	}

	public void saveDefaultConfig(){
		saveResource("config.yml", false);
	}

	/** A file from the plug-in's jar, or null. */
	public InputStream getResource(String filename){
		return getClass().getClassLoader().getResourceAsStream(filename);
	}

	/** Copies a file from the jar into the data folder; fails when the jar lacks it. */
	public void saveResource(String resourcePath, boolean replace){
		File file = new File(dataFolder, resourcePath);
		if(file.exists() && !replace) return;
		try(InputStream in = getResource(resourcePath)){
			if(in == null) throw new IllegalArgumentException("No " + resourcePath + " in the plug-in's jar");
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
}
