/*
 * Consumes one RabbitMQ queue with a push consumer and hands each body to a QueueReader until
 * stopped. The run loop opens a channel from the connection, lets the reader set up the queue on
 * it, then blocks on deliveries and acknowledges only those the reader reports as processed. Any
 * failure closes the channel, waits restTimeMS and starts over on a fresh channel, while an
 * interrupt ends run.
 */
package biz.teldeno.webmetrics.core.queue.rabbitmq;

import biz.teldeno.webmetrics.core.queue.MessageQueue;
import biz.teldeno.webmetrics.core.queue.QueueConsumer;
import biz.teldeno.webmetrics.core.queue.QueueReader;
import biz.teldeno.webmetrics.core.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

public class MQQueueConsumer implements QueueConsumer
{
    private static final Log LOG = new Log();
    
    private boolean running = false;
    private MQConnection connection = null;
    private QueueReader queueReader = null;
    /**
     * Pause in milliseconds before rebuilding the channel after a failure.
     */
    private long restTimeMS = 5000;
    
    public MQQueueConsumer(MQConnection connection, QueueReader queueReader)
    {
    	this.connection = connection;
    	this.queueReader = queueReader;
    }
    public void run() throws InterruptedException
    {
    	running = true;
    	MQChannel channel = null;
    	MessageQueue messageQueue = null;
    	try
    	{
    		while (running)
    		{
    			try
    			{	
    				// Channel is null on the first pass and after every failure, so queue setup
    				// runs again on each reconnect.
    				if (channel == null) {
    					channel = this.connection.getChannel();
    					messageQueue = this.queueReader.setupQueue(channel);
    				}
        	        Channel ch = channel.getChannel();
    	
    	            QueueingConsumer consumer = new QueueingConsumer(ch);
    	            boolean noack = false;
    	            ch.basicConsume(messageQueue.getName(), noack, consumer);
    	            while (running)
                    {
    	            	QueueingConsumer.Delivery delivery = null;
    	            	try {
    	            		delivery = consumer.nextDelivery();
    	            	} catch (InterruptedException ie) {
    	            		throw ie;
    	            	}
    	                String body = new String(delivery.getBody());
    	                // A false result leaves the delivery unacknowledged, and the broker
    	                // redelivers it once this channel closes.
    	                if (this.queueReader.processMessage(channel, body)) {
    	                	ch.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
    	                }
                    }
    			} catch (Exception e) {
    				try {
    					channel.close();
    				} catch (Exception e2) {
    				} finally {
    					channel = null;
    				}
                    if (e != null) {
	    		        if (!MQConnection.isIgnoreRetryException(e)) {
	    		        	LOG.severe("Unexpected problem reading queue", e);
	    		        }
	    		        // Interrupts leave run after the channel has been closed, while other
	    		        // errors lead to a retry.
	    		        if (e instanceof InterruptedException) {
	    		            throw (InterruptedException) e;
	    		        }
                    }
    		        try {
    		            Thread.sleep(restTimeMS);
    		        } catch (InterruptedException ie) {
    		            throw ie;
    		        }
    			}
    		}
    	} finally {
    		if (channel != null) {
    			try {
    				channel.close();
    			} catch (Exception e) {
    			} finally {
    				channel = null;
    			}
    		}
    	}
    }
    
    /**
     * This only clears running, and the inner loop checks it after nextDelivery returns, so a
     * blocked consumer exits on the next delivery, failure or interrupt.
     */
    public void stop()
    {
    	running = false;
    }
}
