package biz.teldeno.webmetrics.internal.api;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.xerox.amazonws.sqs2.MessageQueue;
import com.xerox.amazonws.sqs2.QueueService;
import com.xerox.amazonws.sqs2.SQSUtils;

/**
 * The PaymentMessageQueueProvider provides a reference to the payment message
 * queue.
 */
@Singleton
public class PaymentMessageQueueProvider implements Provider<MessageQueue> {

    private MessageQueue queue;

    /**
     * Looks up the "payments" queue through the given queue service.
     */
    @Inject
    public PaymentMessageQueueProvider(QueueService queueService) {
        // The queue is looked up once on construction, and the singleton shares it with every
        // injection.
        this.queue = SQSUtils.getQueueOrElse(queueService, "payments");
    }

    /**
     * @return Returns the payment message queue
     */
    @Override
    public MessageQueue get() {
        // Always returns the same queue instance resolved in the constructor.
        return queue;
    }
}
