/*
 * Applies fixed timeouts to an AWS query connection and returns that same connection so calls can
 * chain.
 */
package biz.teldeno.webmetrics.core.util;

import com.xerox.amazonws.common.AWSQueryConnection;

public class AWSUtils {

    public static <T extends AWSQueryConnection> T configure(T conn) {
        // in milliseconds
        conn.setConnectionManagerTimeout(30000);
        conn.setConnectionTimeout(15000);
        conn.setSoTimeout(15000);
        return conn;
    }

}
