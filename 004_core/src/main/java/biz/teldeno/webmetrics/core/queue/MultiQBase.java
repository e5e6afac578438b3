/*
 * Shared RabbitMQ plumbing for the multi-host producer and consumer. It splits a comma-separated
 * host list, builds one ConnectionFactory per host, and caches one Connection per host and one
 * Channel per host and queue name. getChannel reuses an open cached channel or opens a new one
 * through getConnection and declares the queue durable, making up to three attempts.
 * closeConnection removes a host's connection from the cache and closes it. Both methods run under
 * LOCK, which subclasses use too.
 */
package biz.teldeno.webmetrics.core.queue;

import biz.teldeno.webmetrics.core.util.Log;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

public abstract class MultiQBase
{
    /**
     * Attempts per getChannel call; when every attempt fails, the two 30 s pauses between them
     * make the call sleep for 60 s.
     */
    private static final int MAX_TRIES = 3;
    private static final int MAX_TRIES_DELAY = 30000;

    /**
     * Heartbeat interval in seconds, passed to the client's setRequestedHeartbeat.
     */
    public static final int HEARTBEAT = 30;

    /**
     * Reentrant, so getChannel can call closeConnection while already holding it without
     * deadlocking.
     */
    protected final ReentrantLock LOCK = new ReentrantLock();

    protected Log LOG = new Log();
    /**
     * Holds the exact comma-split pieces of hosts, untrimmed, so "a, b" gives " b". These strings
     * key every map below.
     */
    protected List<String> hostList = new ArrayList<String>();
    protected Map<String, ConnectionFactory> factoryMap = new ConcurrentHashMap<String, ConnectionFactory>();
    protected Map<String, Connection> connectionMap = new ConcurrentHashMap<String, Connection>();
    /**
     * Host, then queue name, then the cached channel.
     */
    protected Map<String, Map<String, Channel>> channelMap = new ConcurrentHashMap<String, Map<String, Channel>>();

    protected int timeout;
    protected String userName;
    protected String password;
    protected String virtualHost;
    protected String hosts;
    protected String queueName;
    protected String name;

    /**
     * Leaves queueName null; callers must pass queue names explicitly or call setQueueName.
     */
    public MultiQBase( int timeout, String userName, String password, String virtualHost, String hosts )
    {
        this( timeout, null, userName, password, virtualHost, hosts );
    }

    /**
     * hosts must not be null. Each entry is "host" or "host:port", so "mq1:5673,mq2" connects to
     * mq1 on port 5673 and to mq2 on the default port. timeout is the factory's connection timeout
     * in ms. A port that is not a number makes the constructor throw NumberFormatException.
     */
    public MultiQBase( int timeout, @Nullable String queueName, String userName, String password, String virtualHost, String hosts )
    {
        this.timeout = timeout;
        this.queueName = queueName;
        this.userName = userName;
        this.password = password;
        this.virtualHost = virtualHost;
        this.hosts = hosts;

        Collections.addAll( hostList, this.hosts.split( "," ) );

        for ( String host : hostList )
        {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUsername( this.userName );
            factory.setPassword( this.password );
            factory.setVirtualHost( this.virtualHost );
            factory.setConnectionTimeout( this.timeout );
            factory.setRequestedHeartbeat( HEARTBEAT );
            factory.setAutomaticRecoveryEnabled( true );

            if ( host.indexOf( ':' ) == -1 )
            {
                factory.setHost( host );
            }
            else
            {
                // Only the first two parts are used, so "h:1:2" connects to port 1.
                String[] hp = host.split( ":" );

                factory.setHost( hp[0] );
                factory.setPort( Integer.parseInt( hp[1] ) );
            }

            factoryMap.put( host, factory );
        }
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void closeConnections()
    {
        for ( String host : hostList )
        {
            closeConnection( host );
        }
    }

    /**
     * The connection leaves the map before it is closed, so the next getConnection opens a new one
     * even if close fails. Cached channels stay in channelMap; getChannel replaces them once
     * isOpen reports them closed.
     */
    public void closeConnection( String host )
    {
        try
        {
            LOCK.lock();

            Connection connection = connectionMap.remove( host );
            if ( connection != null )
            {
                try
                {
                    connection.close( timeout );
                }
                catch ( Exception ignore )
                {
                    LOG.warn( "Problem closing rabbit connection", ignore );
                }
            }
        }
        finally
        {
            LOCK.unlock();
        }
    }

    /**
     * Returns the cached open channel for this host and queue, or opens one. After MAX_TRIES
     * failed attempts it returns null instead of throwing; only a null queue name throws. Each
     * failure closes the host's connection, so the next attempt reconnects.
     */
    public Channel getChannel( String host, String queueName ) throws MultiQException
    {
        if ( null == queueName )
        {
            throw new MultiQException( "No queue name provided" );
        }

        Channel channel = null;
        try
        {
            LOCK.lock();

            Map<String, Channel> channels = channelMap.get( host );
            if ( channels == null )
            {
                // use a ConcurrentHashMap here? channels should only be used
                // from the consuming or producing threads, we guard calls
                // with locks to make sure this is true
                channels = new ConcurrentHashMap <String, Channel>();
                channelMap.put( host, channels );
            }

            channel = channels.get( queueName );
            // A channel closed by the server or by its connection gets replaced below.
            if ( channel != null && !channel.isOpen() )
            {
                channel = null;
            }

            // Runs only while channel is null, so an open cached channel skips it entirely.
            for ( int i = 0; ( i < MAX_TRIES ) && ( null == channel ); i++ )
            {
                if ( i > 0 )
                {
                    sleepFor( MAX_TRIES_DELAY );
                }

                try
                {
                    // getConnection returns null if it cannot connect; calling createChannel on
                    // null throws, and the catch counts that as a failed attempt.
                    channel = getConnection( host ).createChannel();
                    // Declares the queue durable, non-exclusive and not auto-delete. If the queue
                    // already exists with different flags, the server rejects the declare and this
                    // attempt fails.
                    channel.queueDeclare( queueName, true, false, false, null );

                    channels.put( queueName, channel );
                }
                catch ( Exception e )
                {
                    String prepend = "";
                    // The first failure is logged with no prefix; later ones with "ATTEMPT 1: "
                    // and "ATTEMPT 2: ".
                    if ( i != 0 )
                    {
                        prepend = "ATTEMPT " + i + ": ";
                    }

                    LOG.severe( "%s%s Error getting channel on <host> %s <queueName> %s", e, prepend, getName(), host, queueName );
                    closeConnection( host );
                    try
                    {
                        if ( channel != null )
                        {
                            channel.close();
                        }
                    }
                    catch ( Throwable ignore )
                    {
                        // nothing to do here
                    }
                    channel = null;
                }
            }
        }
        finally
        {
            LOCK.unlock();
        }

        return channel;
    }

    /**
     * Takes no lock itself; here it is called from getChannel while LOCK is held. Returns null
     * after logging if the connection cannot be made.
     */
    public Connection getConnection( String host )
    {
        Connection connection = null;

        try
        {
            connection = connectionMap.get( host );
            if ( connection == null || !connection.isOpen() )
            {
                // Drops a closed connection from the map before a new one takes its place.
                closeConnection( host );    // just in case

                connection = factoryMap.get( host ).newConnection();

                if ( connection != null )
                {
                    connectionMap.put( host, connection );
                }
            }
        }
        catch ( AlreadyClosedException e )
        {
            LOG.warn( "%s Rabbit connection already closed", getName() );
        }
        catch ( Exception e )
        {
            LOG.severe( "%s Error getting Rabbit Connection", e, getName() );
        }

        return connection;
    }

    /**
     * Returns early, without rethrowing, if the thread is interrupted.
     */
    public void sleepFor( long timeout )
    {
        try
        {
            Thread.sleep( timeout );
        }
        catch ( InterruptedException ignore )
        {
            // nothing to do
        }
    }

    /**
     * Changes the default name that later calls read from queueName, such as the producer's
     * single-argument queue().
     */
    public void setQueueName( String queueName )
    {
        this.queueName = queueName;
    }

    /**
     * Wraps one factory's newConnection so a connection attempt can run as a Callable task.
     */
    class TimedGetConnectionTask implements Callable<Connection>
    {
        private ConnectionFactory factory;
        private String host;

        public TimedGetConnectionTask( ConnectionFactory factory, String host )
        {
            this.factory = factory;
            this.host = host;
        }

        @Override
        public Connection call() throws Exception
        {
            return factory.newConnection();
        }
    }
}
