package biz.teldeno.webmetrics.core.queue2;

import java.util.ArrayList;

public interface QueueReader {
    /**
     * Read messages from queues in the order they were specified.
     * @throws InterruptedException
     */
    public Message readMessage() throws InterruptedException;
    
    public void setQueues(ArrayList<String> queues);
    public void setQueue(String queue);
    
    public interface Message {
    	public String getBody();
    	public String getFromQueue();
    	public void ack();
    	public void reject();
    }
}
