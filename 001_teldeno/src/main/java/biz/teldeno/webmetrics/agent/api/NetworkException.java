package biz.teldeno.webmetrics.agent.api;

/**
 * A socket, DNS or time-server failure reported to the script by the network modules.
 */
public class NetworkException extends WebmetricsScriptException {
	/**
	 * It extends WebmetricsScriptException, so handlers of script errors catch it too.
	 */
	public NetworkException(String message) {
		super(message);
	}
}
