/*
 * Polls a list of queues across every host of a MultiQueueConnection and returns the first message
 * found, which stays unacknowledged until the caller calls ack or reject. One channel per host is
 * cached under lock, and the queues are declared durable when that channel is made. A failure on a
 * host drops its channel, so the next read rebuilds it.
 */
package biz.teldeno.webmetrics.core.queue2;

import biz.teldeno.webmetrics.core.queue.rabbitmq.MQChannel;
import biz.teldeno.webmetrics.core.queue.rabbitmq.MQConnection;
import biz.teldeno.webmetrics.core.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiQueueReader implements QueueReader {
    protected static final Log LOG = new Log(MultiQueueReader.class);

    protected MultiQueueConnection queueServer;

    protected ArrayList<String> queues = new ArrayList<String>();
    /**
     * One cached channel per host, guarded by lock and cleared whenever the queue list changes.
     */
    protected HashMap<MQBackgroundConnection, MQChannel> channels = new HashMap<MQBackgroundConnection, MQChannel>();
    protected Object lock = new Object();
    /**
     * Count of polls in fair mode, kept across calls so each read starts one queue further on.
     */
    protected int queuePosition = 0;
    protected boolean fair = false;

	public MultiQueueReader(MultiQueueConnection queueServer) {
    	this.queueServer = queueServer;
    }

    public boolean getFair() {
		return fair;
	}

	public void setFair(boolean fair) {
		this.fair = fair;
	}

	public MultiQueueReader.Message readMessage(MQBackgroundConnection connection) {
    	MQChannel channel = getChannel(connection);
    	if (channel == null)
    		return null;
        try {
	        Channel rabbitChannel = channel.getChannel();
	        boolean noack = false;
	        int n = queues.size();
	        for (int i = 0; i < n; i++) {
	        	// In fair mode the count moves on once per poll: with three queues and a count of
	        	// 4 the order tried is 1, 2, 0. Otherwise queues are tried in list order, so
	        	// earlier queues take priority. An empty list skips the loop and returns null.
	        	int position = this.fair ? queuePosition++ % n : i;
	            // noack is false, so the broker holds the message until it is acked or rejected on
	            // this same channel.
	            GetResponse response = rabbitChannel.basicGet(channel.getModifiedName(queues.get(position)), noack);
	            if (response != null) {
	            	return new MultiQueueReader.Message(rabbitChannel, response, queues.get(position));
	            }
	        }
	        return null;
        } catch (Exception e) {
        	// Removing the channel under lock makes the next read for this host build and declare
        	// on a fresh channel. The caller sees the failure only as no message.
        	synchronized (this.lock) {
        		channels.remove(connection);
        		channel.close();
        	}
            if (e != null) {
	            if (!MQConnection.isIgnoreRetryException(e)) {
	            	LOG.severe("Unexpected problem reading queue", e);
	            }
	            if (e instanceof InterruptedException) {
	                return null;
	            }
            }
            return null;
        }
    }
    
    private MQChannel getChannel(MQBackgroundConnection connection) {
    	synchronized (this.lock) {
    		MQChannel channel = channels.get(connection);
    		if (channel == null) {
    			try {
    				channel = connection.getChannel();
    				if (channel != null) {
    					for (String queue : queues) {    					
    						// Declared durable, not exclusive and not auto-deleted, so each queue
    						// exists before the first basicGet.
    						channel.getChannel().queueDeclare(channel.getModifiedName(queue), true, false, false, null);
    					}
    					channels.put(connection, channel);
    				} else {
    					return null;
    				}
    			} catch (Exception e) {
    				try {
    					channel.close();
    				} catch (Exception ex) {
    				}
    				// The channel was never stored, so the next call tries again from scratch.
    				return null;
    			}//we don't officially know about this channel yet so no one else knows to kill it
    		}
    		return channel;
    	}    	
    }
    
	@Override
    public MultiQueueReader.Message readMessage() {
    	// Hosts are tried in list order and the first message wins, so later hosts are read only
    	// when earlier ones are empty or unreachable.
    	for (MQBackgroundConnection connection : queueServer.getConnections()) {
    		MultiQueueReader.Message msg = readMessage(connection);
    		if (msg != null)
    			return msg;
    	}
    	return null;
    }
    
    @Override
    public void setQueues(ArrayList<String> queues) {
    	synchronized (this.lock) {
	        for (String queue : queues) {
		    	LOG.info("Listening on queue %s", queue);
		    }
	        this.queues = queues;
	        this.channels.clear(); //channels are fetched again and the new queues declared on the next read
    	}    	
    }
    
    @Override
    public void setQueue(String queueName) {

        ArrayList<String> queues = new ArrayList<String>();
        queues.add(queueName);
        setQueues(queues);
    }

    /**
     * Delivery tags are scoped to a channel, so ack and reject go through the channel the message
     * was read on.
     */
    public class Message implements QueueReader.Message {

        private String body;
        private String fromQueue;
        private GetResponse msg;
		private Channel channel;

		public Message(Channel channel, GetResponse msg, String fromQueue) {
			this.channel = channel;
			this.msg = msg;
			this.fromQueue = fromQueue;
            body = new String(msg.getBody());
            LOG.info("Got message from queue %s:%s %s", channel.getConnection().getAddress().getHostName(), fromQueue, body);
		}
		
		@Override
		public String getBody() {
			return body;
		}
		
		public void ack() {
			try {
				channel.basicAck(msg.getEnvelope().getDeliveryTag(), false);
			} catch (IOException e) {
				LOG.warn("caught exception in ack: %s", e);
			}
		}
		
		@Override
		public void reject() {
			try {
				// requeue is false, so the broker does not put the message back on its queue.
				channel.basicReject(msg.getEnvelope().getDeliveryTag(), false);
			} catch (IOException e) {
			}
		}

		@Override
		public String getFromQueue() {
			return this.fromQueue;
		}
    }
}
