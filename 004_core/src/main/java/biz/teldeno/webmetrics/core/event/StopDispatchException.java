/*
 * Signals that dispatching should stop, carrying a message that explains why.
 */
package biz.teldeno.webmetrics.core.event;

public class StopDispatchException extends Exception {
    public StopDispatchException(String message) {
        super(message);
    }
}
