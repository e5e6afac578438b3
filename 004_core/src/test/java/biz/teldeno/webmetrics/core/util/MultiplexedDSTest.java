package biz.teldeno.webmetrics.core.util;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Needs MariaDB on 127.0.0.1:3306 with database wpm_test for user wpm/wpm, set up by
 * .ci/setup.d/messaging.sh.
 */
public class MultiplexedDSTest
{
    @Test
    public void handsOutPooledConnections() throws Exception
    {
        MultiplexedDS ds = new MultiplexedDS();
        String url = "jdbc:mariadb://127.0.0.1:3306/wpm_test?user=wpm&password=wpm";
        Set<Long> serverConnections = new HashSet<Long>();
        // Twenty checkouts in a row, each closed before the next, give a pool the chance to hand
        // the same server connection out again.
        for ( int i = 0; i < 20; i++ )
        {
            // CONNECTION_ID() names the server-side connection, so a repeated id shows reuse.
            try ( Connection c = ds.getConnection( url ); ResultSet rs = c.createStatement().executeQuery( "SELECT CONNECTION_ID()" ) )
            {
                rs.next();
                serverConnections.add( rs.getLong( 1 ) );
            }
        }
        // twenty checkouts are served by the pool's server connections, kept open between checkouts
        assertTrue( serverConnections.toString(), serverConnections.size() < 20 );
    }
}
