package biz.teldeno.webmetrics.core.queue.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.teldeno.webmetrics.core.queue.MessageQueue;
import biz.teldeno.webmetrics.core.queue.QueueConsumer;
import biz.teldeno.webmetrics.core.queue.QueueReader;
import biz.teldeno.webmetrics.core.queue.QueueServerChannel;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Needs RabbitMQ on 127.0.0.1:5672 (guest/guest), started by .ci/setup.d/messaging.sh.
 */
public class MQQueueTest
{
    @Test
    public void consumerReceivesAndAcksWhatTheQueuePublished() throws Exception
    {
        final String name = "mq-" + UUID.randomUUID();
        MQConnection connection = new MQConnection( "127.0.0.1", "test", "guest", "guest", false );
        // The prefix is set before the queue is created.
        connection.setQueuePrefix( "test" );
        MessageQueue queue = connection.createQueue( name );
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // An array holds the consumer so the anonymous reader can reach it, though it is assigned
        // only after the reader is built.
        final QueueConsumer[] consumer = new QueueConsumer[1];
        consumer[0] = connection.createConsumer( new QueueReader()
        {
            public MessageQueue setupQueue( QueueServerChannel channel ) throws Exception
            {
                return channel.getQueue( name );
            }

            public boolean processMessage( QueueServerChannel channel, String message )
            {
                received.add( message );
                // Stopping from inside the handler makes run return after the first message.
                consumer[0].stop();
                return true;
            }
        } );
        Thread consuming = new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    // An interrupt only ends the thread.
                    consumer[0].run();
                }
                catch ( InterruptedException ignore )
                {
                }
            }
        } );
        try
        {
            // Put before the consumer starts, so the message waits on the queue.
            queue.put( "hello rabbit" );
            consuming.start();
            assertEquals( "hello rabbit", received.poll( 20, TimeUnit.SECONDS ) );
            consuming.join( 10000 );
            // acked, so nothing is left for the next reader
            assertEquals( 0, queue.getSize() );
        }
        finally
        {
            // Stopped and interrupted again in case an assertion failed before the consumer
            // received anything.
            consumer[0].stop();
            consuming.interrupt();
            queue.close();
            connection.delete( name );
            connection.close();
        }
    }

    @Test( timeout = 30000 )
    public void noChannelWhenTheBrokerCannotBeReached() throws Exception
    {
        MQConnection connection = new MQConnection( "127.0.0.1", "test", "guest", "guest", false );
        // One round keeps the failure well inside the 30 second timeout.
        connection.maxRetries = 1;
        // The port of a closed socket, so connecting is refused.
        try ( ServerSocket closed = new ServerSocket( 0 ) )
        {
            connection.getConnectionFactory().setPort( closed.getLocalPort() );
        }
        try
        {
            connection.getChannel();
            fail( "a channel with no broker" );
        }
        catch ( IOException expected )
        {
            // given up after maxRetries rounds
        }
    }
}
