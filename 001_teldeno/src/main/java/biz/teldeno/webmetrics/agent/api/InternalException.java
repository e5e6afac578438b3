package biz.teldeno.webmetrics.agent.api;

/**
 * A failure of the agent itself rather than of the script (a browser or client that could not be
 * set up); the executor reports it with ErrorType.InternalException.
 */
public class InternalException extends RuntimeException {
	public InternalException(String message) {
		super(message);
	}

	/**
	 * The cause is the setup failure that was hit.
	 */
	public InternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
