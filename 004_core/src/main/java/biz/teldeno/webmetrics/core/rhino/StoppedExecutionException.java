/*
 * Unchecked exception that StoppableContext throws to end a running script.
 */
package biz.teldeno.webmetrics.core.rhino;

public class StoppedExecutionException extends RuntimeException
{
    public StoppedExecutionException(String message)
    {
        super(message);
    }
}
