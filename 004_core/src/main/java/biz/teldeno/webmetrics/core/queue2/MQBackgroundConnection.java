/*
 * Keeps a RabbitMQ connection to one host alive from a background thread, so callers never block
 * on connecting. Every five seconds the thread closes a cached connection that is no longer open
 * and asks for a new one when none is cached. Callers get channels only while that cached
 * connection is open.
 */
package biz.teldeno.webmetrics.core.queue2;

import biz.teldeno.webmetrics.core.queue.rabbitmq.MQChannel;
import biz.teldeno.webmetrics.core.queue.rabbitmq.MQConnection;
import biz.teldeno.webmetrics.core.util.UnstoppableRunnable;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

public class MQBackgroundConnection extends MQConnection {
    private Thread connectionThread;
    private static final long REST_TIME_MS = 5000L;
    
    public MQBackgroundConnection(String queueHost) throws IOException {
    	super(queueHost);
    	init();
    }
    
    public MQBackgroundConnection(String queueHost, String env, String user, String password, boolean useSSL) throws IOException {
    	super(queueHost, env, user, password, useSSL);
    	init();
    }
    
    /**
     * Called from both constructors after the superclass has taken the host and credentials, so
     * the thread starts with everything it needs to connect.
     */
    void init() {
        connectionThread = new Thread(new UnstoppableRunnable() {
            @Override
            protected void runSafely() throws Exception {
            	startReconnectionThread();
            }
        });
        connectionThread.start();
    }
    
    void startReconnectionThread()
    {
        while (true) {
            try {
            	if ((cachedConn != null) && (!cachedConn.isOpen())) {
                	close();
            	}
            	
            	if (cachedConn == null) {
            		cachedConn = getConnection();
            	}
            } catch (Exception ex) {
            	// Any error while connecting is handled like a lost connection and retried on the
            	// next pass.
            	close();
            }
            try {
                Thread.sleep(REST_TIME_MS);
            } catch (InterruptedException e) {
                // An interrupt is the only way out of this loop.
                break;
            }
        }    	
    }
    
    /**
     * Returns null rather than waiting when no open connection is cached, so callers must handle
     * null and try again later. Each call wraps a newly created channel.
     */
    public MQChannel getChannel() throws Exception {
    	synchronized (syncLock) {
    		Channel rabbitChannel = getRabbitChannel();
    		if (rabbitChannel == null) 
    			return null;
    		return new MQChannel(this, rabbitChannel);
    	}
    }

    public Channel getRabbitChannel() throws Exception {
        Channel ch = null;
    	synchronized (syncLock) {
    		if ((cachedConn != null) && cachedConn.isOpen()) {
    			ch = cachedConn.createChannel();
    		}
    	}
        return (ch);
    }
    
    protected Connection getConnection() {
    	return getConnectionNoLock();
    }
    
	public boolean isOpen() {
		synchronized (syncLock) {
			return (cachedConn != null) && cachedConn.isOpen();
		}
	}
}
