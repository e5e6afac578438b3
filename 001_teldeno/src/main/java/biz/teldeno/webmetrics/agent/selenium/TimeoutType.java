/*
 * Names the kind of timeout that applies to a script run, as returned by
 * JavaScriptExecutorMBean.getTimeoutType.
 */
package biz.teldeno.webmetrics.agent.selenium;

public enum TimeoutType 
{
	ScriptTimeout,
	UserScriptTimeout,
	StepTimeout,
	None
}
