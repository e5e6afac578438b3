/*
 * Enumerates the browsers an agent may use, each flagged preferred or not; only FF8 is marked
 * preferred.
 */
package biz.teldeno.webmetrics.runner.api;

public enum AgentBrowser { 
	FF8 (true), 
	FF3 (false),
	IE6 (false),
	IE7 (false),
	IE8 (false),
	SAF3 (false),
	SAF4 (false),
	CHROME (false),
	CRM2 (false),
	CRM3 (false),
	OP9 (false),
	VU (false);
	
	private boolean preferred;

	private AgentBrowser(boolean preferred) {
		this.preferred = preferred;
	}
	public boolean isPreferred() {
		return preferred;
	}
}
