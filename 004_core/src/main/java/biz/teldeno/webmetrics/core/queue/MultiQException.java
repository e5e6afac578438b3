/*
 * Checked exception the multi-host queue classes throw for local errors such as a missing queue
 * name; the consumer threads only log a warning for it.
 */
package biz.teldeno.webmetrics.core.queue;

public class MultiQException extends Exception
{
    public MultiQException( String message )
    {
        super( message );
    }

    public MultiQException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public MultiQException( Throwable cause )
    {
        super( cause );
    }
}
