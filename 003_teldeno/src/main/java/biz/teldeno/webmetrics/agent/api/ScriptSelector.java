/*
 * Declares one method that yields the next TestScript each time it is called.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.testscripts.TestScript;

public interface ScriptSelector {
	public TestScript selectNextScript() ;
}
