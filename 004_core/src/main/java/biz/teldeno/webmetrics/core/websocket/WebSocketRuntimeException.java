/*
 * Unchecked exception for invalid requests and data source mapping errors, such as missing fields.
 */
package biz.teldeno.webmetrics.core.websocket;

public class WebSocketRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -8858704477886062191L;
	public WebSocketRuntimeException() {}
	public WebSocketRuntimeException(String message) { super(message); }	
}
