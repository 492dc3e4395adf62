// Stand-in for the Bukkit API (see README.md): the services, such as the economy, by their type.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {
	private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<Class<?>, RegisteredServiceProvider<?>>();

	public <T> void register(Class<T> service, T provider){
		providers.put(service, new RegisteredServiceProvider<T>(provider));
	}

	/** The registration, or null when the service has none. */
	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service){
		return (RegisteredServiceProvider<T>) providers.get(service);
	}
}
