/*
 * Decouples senders from broker availability: put only appends to an in-memory queue, and one
 * background thread started in the constructor sends each message to the first open host that
 * accepts it. A message that no host accepts is retried every second while the messages behind it
 * wait, so they leave in the order they were put.
 */
package biz.teldeno.webmetrics.core.queue2;

import biz.teldeno.webmetrics.core.queue.MessageQueue;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.UnstoppableRunnable;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MultiQueueWriter implements QueueWriter {

    protected static final Log LOG = new Log();

    protected MultiQueueConnection queueServer;
    /**
     * Unbounded, so put does not block on capacity.
     */
    protected BlockingQueue<WriteMessage> writeQueue = new LinkedBlockingQueue<WriteMessage>();
    private static final long SLEEPY_TIME = 1000L;

    public MultiQueueWriter(MultiQueueConnection queueServer) {
    	this.queueServer = queueServer;
		new Thread(new UnstoppableRunnable() {

			@Override
			protected void runSafely() throws Exception {
				writeMessageThread();
			}
		}).start();
    }
    
    @Override
    public void put(String msg, String queue) {
        try {
            writeQueue.put(new WriteMessage(queue, msg));
        } catch (InterruptedException e) {
        	LOG.severe("Queue put interrupted", e);
        }
    }
    public void writeMessageThread() {
        WriteMessage msg;
        while (true) {
	        try {
				// Blocks until a message is available.
				msg = writeQueue.take();
	            boolean msgPut = false;
	            while (!msgPut) {
	                for (MQBackgroundConnection connection : queueServer.getConnections()) {
	            		MessageQueue mq = null;
	                    if (connection.isOpen()) {
	                        try {
	                        	try {
	                        		// An IOException when opening the queue is handled by creating
	                        		// it instead.
	                        		mq = connection.getQueue(msg.queue);
	                        	} catch (IOException ex) {
	                        		mq = connection.createQueue(msg.queue);
	                        	}
	                            LOG.info("Sending msg to %s:%s", connection, mq.getName());
	    	                    // Turned off because this loop logs its own line for each send.
	    	                    mq.setLogMessages(false);
	                            mq.put(msg.msg);
	                            msgPut = true;
	                        } catch (Exception e) {
	                        	LOG.severe("Error putting message in queue: %s", e, msg.msg);
	                        } finally {
	                            // A queue handle is opened and closed for every message.
	                            try {
	                            	if (mq != null)
	                            		mq.close();
	                            } catch (Exception ex2) {
	                            }
	                        }
	                    }
	                    if (msgPut)
	                		break;
	                }
	                // Reached only when every host was closed or failed, and the same message is
	                // tried again after one second.
	                if (!msgPut) {
	                    try {
	                        Thread.sleep(SLEEPY_TIME);
	                    } catch (InterruptedException e) {
	                    	LOG.severe("Response writer thread interrupted", e);
	                        // Ends the thread, and messages still in writeQueue are not sent.
	                        return;
	                    }
	                }
	            }
	        } catch (InterruptedException e) {
	        	LOG.severe("Response writer thread interrupted", e);
	            return;
	        }
        }
    }
    class WriteMessage {
        protected String queue;
        protected String msg;
        WriteMessage(String queue, String msg) {
            this.queue = queue;
            this.msg = msg;
        }
    }
}
