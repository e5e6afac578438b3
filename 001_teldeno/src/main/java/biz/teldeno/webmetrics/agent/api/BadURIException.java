package biz.teldeno.webmetrics.agent.api;

/**
 * The script requested a url that cannot be parsed.
 */
public class BadURIException extends WebmetricsScriptException {
	/**
	 * Carries only a message; the parse failure is not kept as cause.
	 */
	public BadURIException(String message) {
		super(message);
	}
}
