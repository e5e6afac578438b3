package biz.teldeno.webmetrics.agent.api;

/**
 * A client-certificate key store could not be opened with the password the script gave.
 */
public class IncorrectKeyStorePasswordException extends WebmetricsScriptException {
	/**
	 * The cause keeps the key store's own exception.
	 */
	public IncorrectKeyStorePasswordException(String message, Exception cause) {
		super(message, cause);
	}
}
