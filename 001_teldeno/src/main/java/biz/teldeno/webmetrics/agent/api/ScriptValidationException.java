package biz.teldeno.webmetrics.agent.api;

/**
 * The script ran but did not use the test API correctly (unbalanced or missing transactions and
 * steps).
 */
public class ScriptValidationException extends RuntimeException {
	public ScriptValidationException(String message) {
		super(message);
	}
}
