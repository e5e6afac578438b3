/*
 * Module contract: provide a script API object, and stop it normally or forcibly.
 */
package biz.teldeno.webmetrics.agent.api;

public interface WebmetricsModule {
	public Object getJavaScriptApi();

	public void shutdown();
	
	public void forceStop();
}
