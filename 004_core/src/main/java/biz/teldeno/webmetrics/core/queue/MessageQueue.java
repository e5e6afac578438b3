/*
 * Operations on one named queue: put and get raw strings or Message objects, acknowledge, report
 * the size, close, and give access to its channel.
 */
package biz.teldeno.webmetrics.core.queue;

public interface MessageQueue
{
    String getName();

    int getSize() throws Exception;

    boolean put( String message ) throws Exception;

    String get() throws Exception;

    void ack() throws Exception;

    boolean putMessage( Message message ) throws Exception;

    Message getMessage() throws Exception;

    void ack( Message message ) throws Exception;

    void setLogMessages( boolean logMessages );

    void close();

    QueueServerChannel getChannel() throws Exception;

    String getFullName();
}
