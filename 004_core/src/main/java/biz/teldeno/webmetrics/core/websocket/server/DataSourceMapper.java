/*
 * Singleton registry from category names to DataSource subclasses, filled by loading classes by
 * name and read when a subscription is created. Lookups return null for unknown categories. The
 * listing methods return the registered names, and the name-to-class pairs, in the map's iteration
 * order.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.WebSocketRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceMapper {

	private static DataSourceMapper singleton = new DataSourceMapper();

	Map<String, Class<? extends DataSource>> nameToClassMap = new ConcurrentHashMap<String, Class<? extends DataSource>>();

	public static DataSourceMapper getInstance() {
		return singleton;
	}

	private DataSourceMapper() {
	}

	/**
	 * Loads the class by name, which runs its static initialisers; an unknown name throws
	 * WebSocketRuntimeException. The cast is unchecked, so callers must pass a DataSource
	 * subclass, as loadDataSourceMapper checks beforehand. A repeated name replaces the earlier
	 * class.
	 */
	public void addDataSourceClass(String name, String processorClassName) {
		Class<?> clazz = null;
		try {
			clazz = Class.forName(processorClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new WebSocketRuntimeException("Unable to find a class by name:" + processorClassName);
		}
		nameToClassMap.put(name, (Class<? extends DataSource>) clazz);
	}
	
	public Class<? extends DataSource> getDataSourceClass(final String name) {
		return nameToClassMap.get(name);	
	}
	
	public List<String> listDataSourceNames() {
		final List<String> list = new ArrayList<String>();
    	final Iterator<String> nameIterator = nameToClassMap.keySet().iterator();
    	while(nameIterator.hasNext()) {
    		final String name = nameIterator.next();
    		list.add(name);
    	}
    	return list;
	}
	
	public List<String> listMapping() {
		final List<String> list = new ArrayList<String>();
    	final Iterator<String> nameIterator = nameToClassMap.keySet().iterator();
    	while(nameIterator.hasNext()) {
    		final String name = nameIterator.next();
    		final Class<?> clazz = nameToClassMap.get(name);
    		// Formats each entry as the name followed by ==> and the fully qualified class name.
    		list.add(String.format("%s ==> %s", name, clazz.getName()));
    	}
    	return list;
	}
}
