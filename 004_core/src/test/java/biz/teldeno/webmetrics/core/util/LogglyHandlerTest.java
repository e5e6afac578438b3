package biz.teldeno.webmetrics.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class LogglyHandlerTest
{
    @Test
    public void logRecordsGoToTheLogglyInputUrlWithTheirFields() throws Exception
    {
        final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, which is read back through getAddress() for the
        // input URL.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/inputs/token", new HttpHandler()
        {
            public void handle( HttpExchange exchange ) throws IOException
            {
                // Method and body are kept as one string so the loop below can check the method
                // before parsing the body.
                posted.add( exchange.getRequestMethod() + " " + IOUtils.toString( exchange.getRequestBody(), "UTF-8" ) );
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders( 200, -1 );
                exchange.close();
            }
        } );
        server.start();
        Logger root = Logger.getLogger( "" );
        try
        {
            Log.useLoggly( "http://127.0.0.1:" + server.getAddress().getPort() + "/inputs/token" );
            Loggly.addGlobal( "app", "wpm" );
            Loggly.add( "monitor", "home" );
            new Log( LogglyHandlerTest.class ).warn( "monitor %s down", "home" );
            Loggly.clear();

            // the handler sits on the root logger: skip records other loggers of this JVM send
            JsonNode record = null;
            while ( record == null || !LogglyHandlerTest.class.getName().equals( record.get( "logger" ).getTextValue() ) )
            {
                // Each post is parsed as one JSON record; the 20 second poll turns a post that
                // never comes into a failure instead of a hang.
                String post = posted.poll( 20, TimeUnit.SECONDS );
                assertNotNull( "nothing posted", post );
                assertEquals( "POST", post.substring( 0, 4 ) );
                // Drops the five characters "POST " and keeps the JSON body.
                record = new ObjectMapper().readTree( post.substring( 5 ) );
            }
            assertEquals( "monitor home down", record.get( "message" ).getTextValue() );
            assertEquals( "WARNING", record.get( "level" ).getTextValue() );
            assertEquals( "wpm", record.get( "app" ).getTextValue() );
            assertEquals( "home", record.get( "monitor" ).getTextValue() );
        }
        finally
        {
            // useLoggly leaves its handler on the root logger, so it is removed and closed here;
            // otherwise later tests would keep posting to the stopped server.
            for ( Handler handler : root.getHandlers() )
            {
                if ( handler instanceof LogglyHandler )
                {
                    root.removeHandler( handler );
                    handler.close();
                }
            }
            server.stop( 0 );
        }
    }
}
