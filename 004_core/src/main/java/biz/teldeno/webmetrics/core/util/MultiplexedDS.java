/*
 * Keeps one c3p0 connection pool per JDBC URL in a singleton and returns connections from it,
 * building the pool on first use.
 */
package biz.teldeno.webmetrics.core.util;

import com.google.inject.Singleton;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MultiplexedDS {

  private static final Log LOG = new Log();

  private Map<String, ComboPooledDataSource> dsCache = new ConcurrentHashMap<>();

  public Connection getConnection(String url) throws SQLException {
    ComboPooledDataSource connPool = dsCache.get(url);
    String modifiedUrl = url;
    if (url.indexOf("useTimezone") == -1) { 
      modifiedUrl += (url.indexOf("?") != -1 ? "&" : "?") + "useTimezone=true";
    } 
    if (connPool == null) {
      LOG.warn(String.format("connection pool for %s does not exist, creating a new one", url));
      connPool = SQLUtils.buildConnectionPool(modifiedUrl);
      dsCache.put(url, connPool);
    }
    return connPool.getConnection();
  }
}
