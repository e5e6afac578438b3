/*
 * Checked exception for subscription failures, such as a category with no usable data source
 * class.
 */
package biz.teldeno.webmetrics.core.websocket;

public class WebSocketException extends Exception {
	private static final long serialVersionUID = -8858704477886062191L;
	public WebSocketException() {}
	public WebSocketException(String message) { super(message); }	
}
