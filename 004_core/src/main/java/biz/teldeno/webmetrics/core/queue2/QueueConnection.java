/*
 * Interface for making queue readers and writers and for setting a queue prefix.
 */
package biz.teldeno.webmetrics.core.queue2;

public interface QueueConnection {
	public QueueReader newReader();
	public QueueWriter newWriter();
	public void setQueuePrefix(String prefix);
}
