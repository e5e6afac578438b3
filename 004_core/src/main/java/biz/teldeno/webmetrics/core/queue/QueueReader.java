/*
 * Callbacks for a consumer: setupQueue chooses the queue on a channel, and processMessage handles
 * one message body and returns a boolean.
 */
package biz.teldeno.webmetrics.core.queue;

public interface QueueReader
{
    MessageQueue setupQueue( QueueServerChannel channel ) throws Exception;

    boolean processMessage( QueueServerChannel channel, String message ) throws Exception ;
}
