/*
 * Consumes one RabbitMQ queue from several hosts at once, with one thread per host that hands each
 * delivery to the subclass's handleDelivery and then acknowledges it. run() first opens a
 * QueueingConsumer per host through initConsumer, then starts and joins the threads, and at the
 * end shuts the consumers down and calls onShutdown. The threads share consumerMap, the channel
 * and connection maps inherited from MultiQBase, and LOCK. Handling and acking happen under LOCK,
 * so deliveries from different hosts are processed one at a time. Long runs of empty polls, or any
 * error, make a thread tear down and rebuild its host's consumer.
 */
package biz.teldeno.webmetrics.core.queue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.QueueingConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractMultiQConsumer extends MultiQBase implements Runnable
{
    /**
     * The rebuild check uses ++timeoutCount > 20, so it fires on the 21st empty poll in a row;
     * with a 1000 ms timeout that is about 21 s without a delivery.
     */
    private static final int MAX_TIMEOUTS = 20;
    /**
     * The wait fires on the sixth non-MultiQException failure in a row, because the check is
     * ++hostDown > 5.
     */
    private static final int MAX_HOST_DOWNS = 5;
    /**
     * Five minutes in milliseconds, passed to sleepFor.
     */
    private static final int HOST_DOWN_WAIT = 5 * 60 * 1000;

    /**
     * Keyed by the host strings in hostList. shutdownConsumer removes an entry and initConsumer
     * puts a new one; while no entry exists, a thread's lookup fails and goes to the error path.
     */
    protected Map<String, QueueingConsumer> consumerMap = new ConcurrentHashMap<String, QueueingConsumer>();
    private String prefix;
    /**
     * Each consumer thread checks this before every poll. kill() sets it and run() clears it.
     */
    protected boolean done;

    public AbstractMultiQConsumer( int timeout, String queueName, String userName, String password, String virtualHost, String hosts )
    {
        super( timeout, queueName, userName, password, virtualHost, hosts );
    }

    public AbstractMultiQConsumer( int timeout, String prefix, String queueName, String userName, String password, String virtualHost, String hosts )
    {
        super( timeout, queueName, userName, password, virtualHost, hosts );
        setPrefix( prefix );
    }

    /**
     * Strips one trailing dot, so "app." and "app" both become "app" and the queue name is built
     * as prefix + "." + queueName. A null prefix leaves queue names bare.
     */
    private void setPrefix( @Nullable String prefix )
    {
        if ( null != prefix && prefix.endsWith( "." ) )
        {
            prefix = prefix.substring( 0, prefix.length() - 1 );
        }
        this.prefix = prefix;
    }

    /**
     * Runs with LOCK held and must not ack, because the calling thread acks once this returns. If
     * it throws, the ack is skipped and the thread rebuilds the host's consumer.
     */
    abstract public void handleDelivery( QueueingConsumer.Delivery delivery ) throws Exception;

    /**
     * Only sets the flag; each thread notices it once its current nextDelivery call returns, which
     * takes at most one timeout.
     */
    public void kill()
    {
        done = true;
    }

    /**
     * Hook called once, after every thread has ended and the consumers are shut down; empty by
     * default.
     */
    public void onShutdown()
    {

    }

    /**
     * Blocks the caller until every host thread has exited, which happens only after kill(). If an
     * exception reaches the catch, such as an interrupted join, it is logged and shutdownConsumers
     * and onShutdown do not run.
     */
    public void run()
    {
        // Cleared so that a consumer stopped by kill() can be run again.
        done = false;

        try
        {
            // Consumers must exist before the threads start, because each thread reads its own
            // from consumerMap on its first poll. initConsumer logs failures instead of throwing,
            // so a host that fails here gets no entry and its thread begins on the error path.
            initConsumers();

            // begin the consuming threads - one per consumer host
            List<Thread> threads = new ArrayList<Thread>();
            for ( String host : hostList )
            {
                // The thread name is what getName() returns inside the thread, so it tags that
                // thread's error logs.
                threads.add( getConsumerThread( "MultiQConsumer:" + host, host ) );
            }

            // start them all
            for ( Thread t : threads )
            {
                t.start();
            }

            // wait for them all
            for ( Thread t : threads )
            {
                // join has no timeout; the threads exit only after done is set.
                t.join();
            }

            // clean up and exit
            shutdownConsumers();

            onShutdown();
        }
        catch ( Exception e )
        {
            LOG.severe( "Uncaught error while running MultiQConsumer ", e );
        }
    }

    /**
     * Returns the thread unstarted; run() starts every thread only after all of them have been
     * built.
     */
    private Thread getConsumerThread( String name, final String host )
    {
        return new Thread( name )
        {
            @Override
            public void run()
            {
                // Builds the name the same way initConsumer does, so getChannel returns the cached
                // channel the consumer was registered on. Acks must go to that channel, because
                // AMQP delivery tags are scoped to a channel.
                String fullQueueName = queueName;
                if ( null != prefix )
                {
                    fullQueueName = prefix + "." + queueName;
                }

                // timeoutCount counts empty polls in a row and also scales the back-off after an
                // error; hostDown counts failures in a row. A delivery resets both.
                int timeoutCount = 0;
                int hostDown = 0;

                while ( !done )
                {
                    QueueingConsumer.Delivery delivery = null;

                    try
                    {
                        long start = System.currentTimeMillis();

                        // nextDelivery waits up to timeout ms and returns null if nothing arrives.
                        delivery = consumerMap.get( host ).nextDelivery( timeout );

                        if ( delivery != null )
                        {
                            hostDown = 0;
                            timeoutCount = 0;

                            try
                            {
                                // Holding LOCK across handling and acking stops other threads from
                                // closing or replacing this host's channels between the two steps.
                                LOCK.lock();

                                // pass the delivery off to the handling routine
                                handleDelivery( delivery );

                                // you have to ack the delivery here, it is never done inside the subclass
                                getChannel( host, fullQueueName ).basicAck( delivery.getEnvelope().getDeliveryTag(), false );
                            }
                            finally
                            {
                                LOCK.unlock();
                            }
                        }
                        else
                        {
                            // Example: with a 2000 ms timeout, about 42 s of silence triggers a
                            // rebuild with a 2000 ms pause between shutdown and init.
                            if ( ++timeoutCount > MAX_TIMEOUTS )
                            {
                                shutdownConsumer( host );
                                sleepFor( timeout );
                                initConsumer( host );

                                // reset the timeout count
                                timeoutCount = 0;
                            }
                        }
                    }
                    catch ( Exception e )
                    {
                        // Both branches only log; in every case the host's consumer is then
                        // rebuilt below.
                        if ( e instanceof MultiQException )
                        {
                            // MultiQException is usually a recoverable local error
                            // so just log a warning and continue
                            LOG.warn( "%s Error in QConsumer", e );
                        }
                        else
                        {
                            // hostDown is reset before the five-minute sleep, so the next long
                            // sleep needs another six failures in a row.
                            if ( ++hostDown > MAX_HOST_DOWNS )
                            {
                                hostDown = 0;
                                LOG.severe( "%s Marking Host down %s (will try again in 5 min)", e, getName(), host );
                                sleepFor( HOST_DOWN_WAIT );
                            }
                            LOG.severe( "%s Error in QConsumer (%d) ", e, getName(), hostDown );
                        }

                        shutdownConsumer( host );
                        // Example: with a 1000 ms timeout after three empty polls, the wait is
                        // 1000 × (1 + 3) = 4000 ms.
                        sleepFor( timeout * ( 1 + timeoutCount ) );
                        initConsumer( host );
                    }
                }
            }
        };
    }

    protected void shutdownConsumers()
    {
        for ( String host : hostList )
        {
            shutdownConsumer( host );
        }
    }

    /**
     * Runs under LOCK. The host's cached channels are closed only if a consumer was registered,
     * but the connection is closed either way. An error closing one channel is ignored, so the
     * remaining channels still get closed.
     */
    protected void shutdownConsumer( String host )
    {
        try
        {
            LOCK.lock();

            Consumer consumer = consumerMap.remove( host );
            if ( consumer != null )
            {
                Map<String, Channel> channels = channelMap.remove( host );
                if ( channels != null )
                {
                    for ( Channel channel : channels.values() )
                    {
                        try
                        {
                            if ( channel != null )
                            {
                                channel.close();
                            }
                        }
                        catch ( Exception ignore )
                        {
                        }
                    }
                }
            }
            closeConnection( host );
        }
        finally
        {
            LOCK.unlock();
        }
    }

    protected void initConsumers()
    {
        for ( String host : hostList )
        {
            initConsumer( host );
        }
    }

    /**
     * Registers a consumer for the prefixed queue with autoAck off, so each message stays unacked
     * until the thread's basicAck. Both getChannel calls return the same cached open channel.
     * Failures are logged rather than thrown, and consumerMap is updated only on success.
     */
    protected void initConsumer( String host )
    {
        String fullQueueName = queueName;
        if ( null != prefix )
        {
            fullQueueName = prefix + "." + queueName;
        }

        try
        {
            LOCK.lock();

            QueueingConsumer consumer = new QueueingConsumer( getChannel( host, fullQueueName ) );
            getChannel( host, fullQueueName ).basicConsume( fullQueueName, false, consumer );

            consumerMap.put( host, consumer );
        }
        catch ( Exception e )
        {
            LOG.severe( "%s Error initializing Consumer for <Queue> %s on <host> %s ", e, getName(), fullQueueName, host );
        }
        finally
        {
            LOCK.unlock();
        }
    }
}
