/*
 * Names the kind of timeout: script, step, or none.
 */
package biz.teldeno.webmetrics.agent.selenium;

/**
 * Timeout type
 * 
 *
 */
public enum TimeoutType {
	ScriptTimeout, StepTimeout, None
}
