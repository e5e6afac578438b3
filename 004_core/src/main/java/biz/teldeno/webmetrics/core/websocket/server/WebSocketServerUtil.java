/*
 * Fills the DataSourceMapper from annotated classes found by a package scan, and exposes the
 * mapper's name and mapping listings.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.WebSocketRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;

public class WebSocketServerUtil {
	/**
	 * Loads DataSource mapper from classes in the given package that are
	 * annotated with WebSocketDataSource.
	 * @param dataSourcePackage - Name of the package where DataSource subclasses are located
	 * @return - Count of items added to the mapper
	 */
	public static int loadDataSourceMapper(final String dataSourcePackage) {
		int count = 0;
		final Reflections reflections = new Reflections(dataSourcePackage);
		final Set<Class<?>> subTypes = 
		  reflections.getTypesAnnotatedWith(WebSocketDataSource.class);
		
		final List<Class<?>> badClasses = new ArrayList<Class<?>>();
		
		// Classes that fail the subclass check are collected rather than thrown at once, so a
		// single error names them all. Valid classes are already registered by then: two good
		// classes and one bad class register two, then throw.
		for(Class<?> mpClass: subTypes) {
			boolean ok = true;
			try {
				// asSubclass throws ClassCastException when the class does not extend DataSource;
				// its return value is not needed.
				mpClass.asSubclass(DataSource.class);
			} catch(ClassCastException cce) {
				ok = false;
				badClasses.add(mpClass);
			}
			if (ok) {
				final WebSocketDataSource annotation = mpClass.getAnnotation(WebSocketDataSource.class);
				// Two classes with the same category replace each other, and the later one in
				// iteration order wins, yet both add to the count.
				String category = annotation.category();
				DataSourceMapper.getInstance().addDataSourceClass(category, mpClass.getName());
				count++;
			}
		}
		if(badClasses.size() > 0) {
			final StringBuffer sb = new StringBuffer();
			sb.append("Following classes are annotated with <" + WebSocketDataSource.class.getCanonicalName() + 
					  "> but do not implement <" + DataSource.class.getCanonicalName() + ">\n");
			for (Class<?> clazz: badClasses) {
				sb.append(clazz + "\n");
			}
			throw new WebSocketRuntimeException(sb.toString());
		}

		return count;
	}

	public static List<String> listDataSourceNames() {
		return DataSourceMapper.getInstance().listDataSourceNames();
	}
	
	public static List<String> listDataSourceMapping() {
		return DataSourceMapper.getInstance().listMapping();
	}
}
