/*
 * A subscriber connection that can send text, report whether it is closed and be closed.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import java.util.concurrent.Future;

public interface Remote {
	public Future<Void> sendStringByFuture(String message);

	public boolean sendString(String text);

	public boolean isClosed();

	public void close();
}
