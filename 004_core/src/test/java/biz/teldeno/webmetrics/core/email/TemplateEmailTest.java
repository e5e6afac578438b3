package biz.teldeno.webmetrics.core.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.core.template.TemplateEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Renders the templates and sends the mail to a small SMTP sink on a local socket.
 */
public class TemplateEmailTest
{
    /**
     * An Emailable that returns the given name and address.
     */
    static Emailable person( final String name, final String email )
    {
        return new Emailable()
        {
            public String getEmail()
            {
                return email;
            }

            public String getName()
            {
                return name;
            }
        };
    }

    /**
     * Takes one SMTP session on the socket and returns the envelope and the DATA it received.
     */
    static String smtpSession( ServerSocket server ) throws Exception
    {
        StringBuilder got = new StringBuilder();
        try ( Socket s = server.accept() )
        {
            // A stalled client makes the read time out after 20 seconds instead of hanging the
            // test.
            s.setSoTimeout( 20000 );
            BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.US_ASCII ) );
            PrintWriter out = new PrintWriter( s.getOutputStream(), true );
            // The server speaks first in SMTP; the client waits for this 220 greeting before
            // sending.
            out.print( "220 localhost test sink\r\n" );
            out.flush();
            String line;
            while ( ( line = in.readLine() ) != null )
            {
                got.append( line ).append( '\n' );
                String cmd = line.toUpperCase();
                if ( cmd.startsWith( "DATA" ) )
                {
                    out.print( "354 go ahead\r\n" );
                    out.flush();
                    // After DATA, body lines are collected as they are until a line holding only a
                    // dot.
                    while ( !( line = in.readLine() ).equals( "." ) )
                    {
                        got.append( line ).append( '\n' );
                    }
                    out.print( "250 queued\r\n" );
                }
                else if ( cmd.startsWith( "QUIT" ) )
                {
                    out.print( "221 bye\r\n" );
                    out.flush();
                    break;
                }
                else
                {
                    // Any other command, such as EHLO, MAIL or RCPT, is accepted with 250.
                    out.print( "250 ok\r\n" );
                }
                out.flush();
            }
        }
        return got.toString();
    }

    @Test
    public void rendersVelocityTemplatesAndDeliversOverSmtp() throws Exception
    {
        // Bound to loopback on a free port, with a backlog of one for the single session.
        final ServerSocket server = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
        ExecutorService sink = Executors.newSingleThreadExecutor();
        try
        {
            // The sink runs on its own thread because sending blocks until the SMTP conversation
            // ends.
            Future<String> session = sink.submit( new Callable<String>()
            {
                public String call() throws Exception
                {
                    return smtpSession( server );
                }
            } );
            TemplateEmail email = new TemplateEmail( "", "", "", false, "127.0.0.1", "", "", server.getLocalPort(),
                                                     new TemplateEngine() );
            Map<String, Object> params = new HashMap<String, Object>();
            params.put( "name", "Ann" );
            params.put( "monitor", "Home page" );

            assertTrue( email.safelySendEmail( person( "Monitoring", "alerts@example.test" ), person( "Ann", "ann@example.test" ),
                                               "Monitor up", "templates/welcome.vm", "templates/welcome-html.vm", params ) );

            // The session returns after QUIT or end of stream, so this waits for the whole
            // conversation.
            String got = session.get( 20, TimeUnit.SECONDS );
            assertTrue( got, got.contains( "MAIL FROM:<alerts@example.test>" ) );
            assertTrue( got, got.contains( "RCPT TO:<ann@example.test>" ) );
            assertTrue( got, got.contains( "Subject: Monitor up" ) );
            // The sink joins lines with '\n' after readLine has dropped the CRLF, so the text body
            // is matched with '\n'.
            assertTrue( got, got.contains( "Hello Ann,\nyour monitor Home page is up." ) );
            assertTrue( got, got.contains( "<p>Hello <b>Ann</b></p>" ) );
        }
        finally
        {
            // Interrupts the sink and closes the socket, so a sink still waiting in accept does
            // not outlive the test.
            sink.shutdownNow();
            server.close();
        }
    }

    @Test
    public void reportsFailureWhenTheSmtpServerIsDown() throws Exception
    {
        // The socket is closed again at once, so nothing listens on this port.
        int port;
        try ( ServerSocket closed = new ServerSocket( 0 ) )
        {
            port = closed.getLocalPort();
        }
        TemplateEmail email = new TemplateEmail( "", "", "", false, "127.0.0.1", "", "", port, new TemplateEngine() );
        // A refused connection must come back as false rather than as an exception.
        assertFalse( email.safelySendEmail( person( "Monitoring", "alerts@example.test" ), person( "Ann", "ann@example.test" ),
                                            "Monitor up", "templates/welcome.vm", null, null ) );
    }
}
