/*
 * Contract for a consumer whose run() may block and can be interrupted, and whose stop() asks it
 * to end.
 */
package biz.teldeno.webmetrics.core.queue;

public interface QueueConsumer
{
    void run() throws InterruptedException;

    void stop();
}
