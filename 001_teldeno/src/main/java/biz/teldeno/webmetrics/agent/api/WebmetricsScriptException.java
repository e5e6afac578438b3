/*
 * Unchecked script failure built from a message, a cause, or both, passed straight to
 * RuntimeException.
 */
package biz.teldeno.webmetrics.agent.api;

public class WebmetricsScriptException extends RuntimeException {
	public WebmetricsScriptException(String message) {
		super(message);
	}

	public WebmetricsScriptException(Exception e) {
		super(e);
	}

	public WebmetricsScriptException(String message, Exception e) {
		super(message, e);
	}
}
