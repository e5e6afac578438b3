package biz.teldeno.webmetrics.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Needs RabbitMQ on 127.0.0.1:5672 (guest/guest), started by .ci/setup.d/messaging.sh.
 */
public class MultiQTest
{
    /**
     * The broker the CI setup starts.
     */
    static final String LIVE = "127.0.0.1:5672";

    /**
     * A local port with nothing listening on it.
     */
    static String deadHost() throws Exception
    {
        // The socket is closed on return, so nothing listens on the port handed out.
        try ( ServerSocket s = new ServerSocket( 0 ) )
        {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    public void publishesAndConsumesThroughTheSecondHostWhenTheFirstIsDown() throws Exception
    {
        // The dead host is listed first so the first attempt must fail.
        String hosts = deadHost() + "," + LIVE;
        String queue = "multiq-" + UUID.randomUUID();
        // Records every host the producer asks for, in order.
        final List<String> tried = Collections.synchronizedList( new ArrayList<String>() );

        // the 30 second pauses between connection attempts are cut short to keep the test fast
        MultiQProducer producer = new MultiQProducer( 2000, "test.", queue, "guest", "guest", "/", hosts, "test producer" )
        {
            @Override
            public Channel getChannel( String host, String queueName ) throws MultiQException
            {
                // Recorded before delegating, so failed attempts are counted as well.
                tried.add( host );
                return super.getChannel( host, queueName );
            }

            @Override
            public void sleepFor( long timeout )
            {
            }
        };

        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final AbstractMultiQConsumer consumer = new AbstractMultiQConsumer( 1000, "test", queue, "guest", "guest", "/", hosts )
        {
            @Override
            public void handleDelivery( QueueingConsumer.Delivery delivery )
            {
                received.add( new String( delivery.getBody() ) );
            }

            @Override
            public void sleepFor( long timeout )
            {
                // Waits are capped at 100 ms so the consumer moves past the dead host quickly.
                super.sleepFor( Math.min( timeout, 100 ) );
            }
        };
        Thread consuming = new Thread( consumer );
        try
        {
            producer.queue( "first" );
            producer.queue( "second" );
            // once the first host failed, the next message starts with the host that worked
            assertEquals( Arrays.asList( hosts.split( "," )[0], LIVE, LIVE ), tried );

            consuming.start();
            // A set, because the order in which the two messages arrive is not asserted.
            Set<String> bodies = new HashSet<String>();
            for ( int i = 0; i < 2; i++ )
            {
                String body = received.poll( 20, TimeUnit.SECONDS );
                assertTrue( "message " + i + " not consumed", body != null );
                bodies.add( body );
            }
            assertEquals( new HashSet<String>( Arrays.asList( "first", "second" ) ), bodies );
        }
        finally
        {
            // The consumer is told to stop and then given at most ten seconds to end.
            consumer.kill();
            consuming.join( 10000 );
            // The test queue is deleted through a channel to the live host.
            producer.getChannel( LIVE, "test." + queue ).queueDelete( "test." + queue );
            producer.closeConnections();
        }
    }

    @Test
    public void givesUpWithAnExceptionWhenEveryHostIsDown() throws Exception
    {
        // Two dead hosts, and no pause between attempts, so the producer gives up quickly.
        MultiQProducer producer = new MultiQProducer( 1000, "test", "multiq-down", "guest", "guest", "/", deadHost() + "," + deadHost(), "test producer" )
        {
            @Override
            public void sleepFor( long timeout )
            {
            }
        };
        try
        {
            producer.queue( "lost" );
            fail( "queued with every host down" );
        }
        catch ( Exception e )
        {
            // The expected name is test.multiq-down, built from the prefix test and the queue
            // multiq-down.
            assertTrue( e.getMessage(), e.getMessage().startsWith( "ERROR: MultiQProducer failed to <queue> test.multiq-down" ) );
        }
    }
}
