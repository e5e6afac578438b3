/*
 * Publishes persistent messages to a named queue on one of several RabbitMQ hosts, trying hosts in
 * turn until one accepts. Queue names get the optional prefix, and each message carries an id (a
 * random UUID if none is given) and the send time. After each full pass over the hosts without
 * success it sleeps one timeout, and it throws once more than MAX_LOOPS passes have failed.
 * lastIDX records which host the next call tries first.
 */
package biz.teldeno.webmetrics.core.queue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class MultiQProducer extends MultiQBase
{
    /**
     * The empty name is AMQP's default exchange, which routes each message to the queue whose name
     * equals the routing key.
     */
    public static final String EXCHANGE = "";
    /**
     * Example: with 3 hosts, a call that never succeeds makes 33 attempts and sleeps 10 times
     * before throwing.
     */
    public static final int MAX_LOOPS = 10;

    /**
     * Changes only after a failure, to the host after the one that failed. A success leaves it
     * alone, so later calls start with the host that last worked.
     */
    private int lastIDX = 0;
    private String prefix;

    public MultiQProducer( int timeout, String prefix, String userName, String password, String virtualHost, String hosts, String name )
    {
        super( timeout, userName, password, virtualHost, hosts );
        setPrefix( prefix );
        setName( name );
    }

    public MultiQProducer( int timeout, String prefix, String queueName, String userName, String password, String virtualHost, String hosts, String name )
    {
        super( timeout, queueName, userName, password, virtualHost, hosts );
        setPrefix( prefix );
        setName( name );
    }

    /**
     * Same trailing-dot rule as the consumer: "app." and "app" both give the prefix "app".
     */
    public void setPrefix( @Nullable String prefix )
    {
        if ( null != prefix && prefix.endsWith( "." ) )
        {
            prefix = prefix.substring( 0, prefix.length() - 1 );
        }
        this.prefix = prefix;
    }

    /**
     * Uses the default queue name and throws MultiQException if none is set.
     */
    public void queue( String body ) throws Exception
    {
        if ( null == queueName )
        {
            throw new MultiQException( "No queueName specified" );
        }
        queue( null, body, queueName );
    }

    public void queue( String body, String queueName ) throws Exception
    {
        queue( null, body, queueName );
    }

    /**
     * Returns without sending, and without error, when the body or queue name is null. The prefix
     * is added here, so callers pass the bare queue name.
     */
    public void queue( @Nullable String id, String body, String queueName ) throws Exception
    {
        if ( ( body == null ) || ( queueName == null ) )
        {
            return;
        }

        if ( id == null )
        {
            id = UUID.randomUUID().toString();
        }

        if ( null != prefix )
        {
            queueName = prefix + "." + queueName;
        }

        // use the id as the message id
        AMQP.BasicProperties props = new AMQP.BasicProperties();
        AMQP.BasicProperties.Builder builder = props.builder();
        builder.deliveryMode( 2 ); // persistent
        builder.messageId( id );
        builder.timestamp( new Date() );

        props = builder.build();

        Exception exception = null;
        int count = hostList.size();
        // The start index resets when it points past the last host, so with a single host lastIDX is
        // always 0.
        if ( lastIDX >= count || lastIDX < 0 )
        {
            lastIDX = 0;
        }

        int loopCount = 0;
        int i = lastIDX;
        while ( true )
        {
            String host = hostList.get( i );
            try
            {
                try
                {
                    // getBytes() encodes with the platform's default charset.
                    getChannel( host, queueName ).basicPublish( EXCHANGE, queueName, props, body.getBytes() );
                    // no errors
                    return;
                }
                catch ( AlreadyClosedException ace )
                {
                    // A closed channel leads to one retry on the same host after the cached
                    // channel and connection are dropped; if the retry also fails, the outer catch
                    // moves on to the next host.
                    Map<String, Channel> channels = channelMap.get( host );
                    // Channels can be null when no channel was ever cached for this host; a failed
                    // retry falls through to the round robin below.
                    if ( null != channels )
                    {
                        channels.remove( queueName );
                    }

                    closeConnection( host );

                    // try again, getChannel() will open a new one
                    getChannel( host, queueName ).basicPublish( EXCHANGE, queueName, props, body.getBytes() );
                    // no errors
                    return;
                }
            }
            catch ( Exception e )
            {
                // store the exception and carry on
                // try with each host in round robin
                exception = e;

                // Every failed attempt is logged, including the full message body.
                LOG.severe( "MultiQProducer could not queue() message: <queue> %s, <id> %s, <message> %s on <host> %s", e, queueName, id, body, host );

                // Example: with hosts [a, b] and the start at b, a failure on b wraps i to 0,
                // counts one pass, sleeps one timeout and then tries a.
                if ( ++i >= count )
                {
                    i = 0;
                    if ( ++loopCount > MAX_LOOPS )
                    {
                        // we covered the ground, all hosts are down
                        String errorMessage = String.format( "ERROR: MultiQProducer failed to <queue> %s <id> %s <message> %s on <hosts> %s", queueName, id, body, hosts );
                        LOG.severe( errorMessage, exception );
                        throw new Exception( errorMessage, exception );
                    }
                    sleepFor( timeout );
                }
                // Saved so that the next queue() call starts from the host after the last one that
                // failed.
                lastIDX = i;
            }
        }
    }
}
