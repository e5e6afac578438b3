package biz.teldeno.webmetrics.core.util;

import com.mchange.v2.c3p0.ComboPooledDataSource;

public class SQLUtils {

    /**
     * A c3p0 pool over the given JDBC URL; the driver is found by the URL and the credentials
     * travel in the URL.
     */
    public static ComboPooledDataSource buildConnectionPool(String jdbcUrl) {
        ComboPooledDataSource pool = new ComboPooledDataSource();
        // Every other pool setting stays at the c3p0 default. The pool stays open until the caller
        // closes it.
        pool.setJdbcUrl(jdbcUrl);
        return pool;
    }

}
