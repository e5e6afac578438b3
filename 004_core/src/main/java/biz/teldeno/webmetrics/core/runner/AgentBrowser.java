/*
 * Lists the browser codes an agent can run, each with a preferred flag; only FF3 is marked
 * preferred.
 */
package biz.teldeno.webmetrics.core.runner;

public enum AgentBrowser {
	FF3(true), IE6(false), IE7(false), IE8(false), SAF3(false), SAF4(false), CRM2(false), CRM3(false), OP9(false), VU(false);
    
    private boolean preferred;
    
    AgentBrowser(boolean preferred) {
        this.preferred = preferred;
    }
    
    public boolean isPreferred() {
        return preferred;
    }    
}
