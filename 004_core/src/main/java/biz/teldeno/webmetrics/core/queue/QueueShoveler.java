/*
 * Moves messages from a source queue to a target queue on a background thread whenever the source
 * holds more than a spillover threshold. run() calls shovel() over and over, sleeping sleepMillis
 * between rounds. shovel() takes one message at a time, puts it on the target and only then acks
 * it on the source. It stops once the source size is back down to the threshold. The
 * createShoveler factories set the threshold and start the thread at once, and setting
 * stopShoveler is what ends both loops.
 */
package biz.teldeno.webmetrics.core.queue;

import biz.teldeno.webmetrics.core.util.Log;

public class QueueShoveler implements Runnable {
    private static final Log LOG = new Log();

    private MessageQueue source = null;
    private MessageQueue target = null;

    private Thread shovelerThread = null;
    private boolean stopShoveler = false;
    private boolean createQueues = false;

    /**
     * The source must hold more than this many messages before any are moved; at 0, every message
     * is moved.
     */
    private int spilloverSize = 0;
    /**
     * Used both as the pause between rounds in run() and as the wait when the source reports a
     * size but get() returns null.
     */
    private long sleepMillis = 30000;

    protected QueueShoveler() {
        super();
    }

    public QueueShoveler(MessageQueue source, MessageQueue target) {
        super();

        this.source = source;
        this.target = target;
    }


    public void setSpilloverSize(int size) {
        spilloverSize = size;
    }

    public void setSleepMillis(long sleepMillis) {
        this.sleepMillis = sleepMillis;
    }

    public void shovel() {


        try {
            while (!stopShoveler) {
                // Example: with spilloverSize 100 and a source size of 103, three messages move;
                // then 100 is not greater than 100, and the loop breaks.
                if (source.getSize() > spilloverSize) {
                    String message = source.get();
                    if (message != null) {
                        target.put(message);
                        // The ack comes after the put, so if the put throws, the message is never
                        // acknowledged on the source.
                        source.ack();
                    }
                    else {
                        Thread.sleep(sleepMillis);
                    }
                }
                else {
                    break;
                }
            }
        }
        catch (Exception e) {
            LOG.severe("Shoveler Thread hit unexpected exception.", e);
        }

    }

    @Override
    public void run() {
        LOG.info("Starting shoveler: " + source.getName() + " -> " + target.getName());
        while (!stopShoveler) {
            try {
                shovel();
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException ie) {
                LOG.info("Thread interrupted, ending thread.", ie);
                stopShoveler = true;
            }

        }
        LOG.info("Shoveler Thread exiting for queues: " + source.getName() + " -> " + target.getName());
    }

    public void runShovelThread() {
        stopShoveler = false;
        shovelerThread = new Thread(this);
        shovelerThread.setName(source.getName() + " -> " + target.getName() + " Shoveler Thread");
        shovelerThread.start();
    }

    public void stopShovelThread() {
        stopShoveler = true;
    }

	public static QueueShoveler createShoveler(MessageQueue sourceQ, MessageQueue targetQ, int overflowSize) throws Exception {
		QueueShoveler qs = new QueueShoveler(sourceQ, targetQ);
		qs.setSpilloverSize(overflowSize);
		qs.runShovelThread();
		return qs;
	}

    /**
     *
     * @param qconn - queue server connection
     * @param source - source queue
     * @param target - target queue
     * @param overflowSize - number of records to begin moving
     * @throws Exception
     */
    public static QueueShoveler createShoveler(QueueServerConnection qconn, String source, String target, int overflowSize) throws Exception {
        return createShoveler(qconn, source, target, overflowSize, "");
    }

    public static QueueShoveler createShoveler(QueueServerConnection qconn, String source, String target, int overflowSize, String exchange) throws Exception {
		// Both queues are looked up by name through the connection before delegating to the
		// queue-based factory, which also starts the thread.
		MessageQueue sourceQ = qconn.getQueue(source);
		MessageQueue targetQ = qconn.getQueue(target);

        return createShoveler(sourceQ, targetQ, overflowSize);
    }

    public boolean isCreateQueues() {
        return createQueues;
    }

    public void setCreateQueues(boolean createQueues) {
        this.createQueues = createQueues;
    }

}
