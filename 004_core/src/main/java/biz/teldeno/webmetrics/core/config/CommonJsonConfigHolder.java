/*
 * Loads a JSON object from .webmetrics/common.json in the user's home directory and shares it
 * through one instance created when the class loads. Each read first reloads the file if its
 * modification time is later than the last successful load. A failed first load throws, while a
 * failed reload logs a warning and keeps the previous map.
 */
package biz.teldeno.webmetrics.core.config;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CommonJsonConfigHolder {
	private static final Log	log			= new Log( );
	private static CommonJsonConfigHolder	holder		= new CommonJsonConfigHolder( );

	private File	commonConfigFile;
	private Map<String, Object> properties;
	private long		lastDataRefresh;

	private CommonJsonConfigHolder( ) {
		File homeDir = new File( System.getProperty("user.home"));
		File webmetricsDir = new File(homeDir, ".webmetrics");
		commonConfigFile = new File(webmetricsDir, "common.json");
		refreshDataFromFile( );
	}

	public static CommonJsonConfigHolder getInstance( ) {
		return holder;
	}

	
	public Map<String, Object> getProperties() {
		if (dataHasExpired( )) {
			refreshDataFromFile( );
		}
		// Callers get a shallow copy, so changing its top-level keys leaves the cached map alone,
		// but nested maps are still shared.
		return new HashMap<String, Object>( properties );
	}
	
	public<T > T getProperty(String propertyName ) {
		try {
			if (dataHasExpired( )) {
				refreshDataFromFile( );
			}
			// A dotted name walks nested maps: for "db.pool.size" it descends into "db", then
			// "pool", and returns "size". A missing or non-map step throws, and that exception
			// comes back wrapped in a RuntimeException.
			String[] parts = propertyName.split("\\.");
			if( parts.length == 1 )
				return (T) properties.get(propertyName);
			Map<String,Object> obj = properties;
			int i;
			for( i = 0;  i < parts.length - 1; i++ ){
				String property = parts[i];
				obj = (Map<String, Object>) obj.get(property);
			}
			return (T) obj.get(parts[i]);
		} catch ( Exception e ) {
			throw new RuntimeException( "Failed to read property from map", e );
		}
	}

	private boolean dataHasExpired( ) {
		// File.lastModified returns 0 for a missing file, so deleting common.json never triggers a
		// reload.
		return commonConfigFile.lastModified( ) > lastDataRefresh;
	}

	private void refreshDataFromFile( ) {
		try {
			log.info( "Refreshing map from common.json file" );
			Map	<String, Object> newProperties = ( Map<String, Object> ) new ObjectMapper( ).readValue( commonConfigFile, Map.class );
			this.properties = newProperties;
			lastDataRefresh = new Date( ).getTime( );
		} catch ( Exception e ) {
			if ( properties == null ) {
				throw new RuntimeException( "Unable to initialize map from common.json file", e );
			}
			log.warn( "Failed to refresh map from common.json file", e );
		}
	}
}
