/*
 * Sends a message body to the queue named by the caller.
 */
package biz.teldeno.webmetrics.core.queue2;

public interface QueueWriter {
	public void put(String msg, String queue);
}
