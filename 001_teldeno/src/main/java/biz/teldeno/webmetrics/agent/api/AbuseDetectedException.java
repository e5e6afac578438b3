package biz.teldeno.webmetrics.agent.api;

/**
 * The script requested a url that the agent refuses to fetch.
 */
public class AbuseDetectedException extends WebmetricsScriptException {
	/**
	 * Carries only a message; no cause is kept for a refused url.
	 */
	public AbuseDetectedException(String message) {
		super(message);
	}
}
