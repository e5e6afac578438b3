package biz.teldeno.webmetrics.core.marketo;

import biz.teldeno.webmetrics.core.queue.MultiQProducer;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.codehaus.jackson.map.ObjectMapper;

public class Marketo {

    private static final Log LOG = new Log();

    MultiQProducer producer;

    /**
     * Sends Marketo events as JSON via a queue
     *
     * @param queueName name of the queue the events are sent to
     * @param producer producer used to queue the events
     * @param mapper mapper used to serialize the events
     */
    @Inject
    public Marketo(@Named("queue.marketo.name") String queueName, MultiQProducer producer, ObjectMapper mapper) {
        // The producer is configured here, so a shared producer instance would have its name,
        // queue and prefix overwritten.
        this.objectMapper = mapper;
        this.producer = producer;
        this.producer.setName("Marketo Producer");
        this.producer.setQueueName(queueName);
        this.producer.setPrefix("WM");
    }

    private ObjectMapper objectMapper;

    /**
     * Fires a marketo event
     *
     * @param event the event to fire
     *
     * @throws Exception - In case an error occurred when firing the event to the producer
     */
    public void fire(MarketoEvent event) throws Exception{
        // The event is serialized before queuing, so a serialization failure queues nothing.
        String json = objectMapper.writeValueAsString(event);
        producer.queue(json);

        // Logged only after queue returns, so a failed send is never logged as fired.
        LOG.info("Fired Marketo event '%s' for account '%s'", event.getEventType(), event.getAccountId());
        LOG.debug(json);

    }
}
