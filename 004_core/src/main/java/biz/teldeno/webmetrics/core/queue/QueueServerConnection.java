package biz.teldeno.webmetrics.core.queue;

/**
 * Entry point for publishers and consumers on one broker connection; setQueuePrefix changes the
 * prefix used by the prefixed queue lookups.
 */
public interface QueueServerConnection
{
    /**
     * Creates and returns a new QueueServerChannel instance. IMPORTANT: this channel is intended to be used by
     * non-consumer clients (publishers.) If you wish to get a channel for consuming messages, call
     * "createConsumer()" on this interface.
     */
    QueueServerChannel getChannel() throws Exception;

    MessageQueue getQueue( String queueName ) throws Exception;

    MessageQueue getQueue( String queueName, boolean prefix ) throws Exception;

    MessageQueue createQueue( String queueName ) throws Exception;

    MessageQueue createQueue( String queueName, boolean prefix ) throws Exception;

    void purge( String queueName ) throws Exception;

    void delete( String queueName ) throws Exception;

    /**
     * Consumers get their own channel through this method, not through getChannel.
     */
    QueueConsumer createConsumer( QueueReader queueReader );

    void close();

    void setQueuePrefix( String prefix );
}
