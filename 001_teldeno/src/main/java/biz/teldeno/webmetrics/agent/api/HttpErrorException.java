package biz.teldeno.webmetrics.agent.api;

/**
 * A step failed its HTTP checks (no valid response, or an error status the script fails on).
 */
public class HttpErrorException extends WebmetricsScriptException {
	public HttpErrorException(String message) {
		super(message);
	}
}
