// Stand-in for the Bukkit API (see README.md): the listeners' @EventHandler methods, called in
// priority order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private record Handler(EventPriority priority, Listener listener, Method method) {}

	private final List<Handler> handlers = new ArrayList<Handler>();

	public void registerEvents(Listener listener, JavaPlugin plugin){
		for(Method method : listener.getClass().getMethods()){
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if(annotation != null) handlers.add(new Handler(annotation.priority(), listener, method));
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	/** Calls the handlers of the event's type; returns whether the event ended cancelled. */
	public boolean callEvent(Event event) throws ReflectiveOperationException {
		for(Handler handler : handlers){
			if(handler.method().getParameterTypes()[0].isInstance(event)) handler.method().invoke(handler.listener(), event);
		}
		return event.isCancelled();
	}
}
