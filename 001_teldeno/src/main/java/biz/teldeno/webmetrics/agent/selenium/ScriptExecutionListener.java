package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.api.WebmetricsControl;

/**
 * Implementing this interface allows classes to receive notifications of events
 * happening during the script execution.
 */
public interface ScriptExecutionListener {
    /**
     * Both callbacks receive the executor that runs the script and its WebmetricsControl.
     */
    void beforeScriptExecution(JavaScriptExecutor executor, WebmetricsControl wmControl);
    void afterScriptExecution(JavaScriptExecutor executor, WebmetricsControl wmControl);
}
