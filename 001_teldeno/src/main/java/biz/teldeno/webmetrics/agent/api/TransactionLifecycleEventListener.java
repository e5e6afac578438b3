/*
 * Declares callbacks for points in a transaction's lifecycle; each receives the WebmetricsControl,
 * and all but the environment-cleanup hook also receive the affected transaction.
 */
package biz.teldeno.webmetrics.agent.api;

/**
 * Listener for relevant points in a transaction's lifecycle. 
 */
public interface TransactionLifecycleEventListener {

    public void transactionStarted(WebmetricsControl control, TransactionImpl newTransaction);
    
    public void beforeHttpRequestsAborted(WebmetricsControl control, TransactionImpl currentTransaction);
        
    public void transactionEnded(WebmetricsControl control, TransactionImpl currentTransaction);

    public void beforeEnvironmentCleanup(WebmetricsControl control);

}
