/*
 * Two agent kinds, MANUAL and AUTO; isManual is true only for MANUAL.
 */
package biz.teldeno.webmetrics.runner.api;

public enum AgentType {
	MANUAL,
	AUTO,
	;
	
	public boolean isManual() {
		return (this == MANUAL);
	}
}
