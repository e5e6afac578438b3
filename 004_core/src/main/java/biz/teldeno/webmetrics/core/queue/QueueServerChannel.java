/*
 * Channel on a queue server that looks up, creates, purges and deletes named queues, some calls
 * taking a prefix flag, and exposes the underlying RabbitMQ Channel.
 */
package biz.teldeno.webmetrics.core.queue;

import com.rabbitmq.client.Channel;

public interface QueueServerChannel
{
    MessageQueue getQueue( String queueName ) throws Exception;

    MessageQueue getQueue( String queueName, boolean prefix ) throws Exception;

    MessageQueue createQueue( String queueName ) throws Exception;

    MessageQueue createQueue( String queueName, boolean prefix ) throws Exception;

    void purge( String queueName ) throws Exception;

    void delete( String queueName ) throws Exception;

    void close();

    Channel getChannel();
}
