/*
 * Holds a message body with an id, a creation time and, optionally, the MessageQueue it belongs
 * to, which ack() uses. init replaces a null id with a random UUID and a zero timestamp with the
 * current time.
 */
package biz.teldeno.webmetrics.core.queue;

import java.util.UUID;

public class Message
{
    private MessageQueue messageQueue;

    private String guid;
    private String body;
    private long timestamp;

    protected Message()
    {
        init( null, null, null, 0L );
    }

    public Message( String message )
    {
        init( message );
    }

    public Message( MessageQueue mq, String id, String message, long ts )
    {
        init( mq, id, message, ts);
    }

    protected void init( String message )
    {
        init( null, null, message, 0L );
    }

    /**
     * Zero stands for "no timestamp", so a caller cannot keep a timestamp of exactly 0; it becomes
     * the current time.
     */
    protected void init( MessageQueue mq, String id, String message, long ts )
    {
        messageQueue = mq;
        guid = id;
        body = message;
        timestamp = ts;

        if ( guid == null )
        {
            guid = UUID.randomUUID().toString();
        }

        if ( ts == 0L )
        {
            timestamp = System.currentTimeMillis();
        }
    }

    public void setBody( String msg )
    {
        this.body = msg;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getBody()
    {
        return body;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public MessageQueue getMessageQueue()
    {
        return messageQueue;
    }

    public void setMessageQueue( MessageQueue messageQueue )
    {
        this.messageQueue = messageQueue;
    }

    /**
     * Does nothing when no queue is attached, as with messages built from a body alone.
     */
    public void ack() throws Exception
    {
        if ( messageQueue != null )
        {
            messageQueue.ack( this );
        }
    }

    /**
     * Returns just the body, which can be null.
     */
    @Override
    public String toString()
    {
        return body;
    }
}
