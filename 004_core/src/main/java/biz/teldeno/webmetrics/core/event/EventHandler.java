package biz.teldeno.webmetrics.core.event;

/**
 * Implementations receive untyped event and context objects and must cast them to what they
 * expect.
 */
public interface EventHandler {

    /**
     * @param event    The triggering event
     *
     * @param context    The context associated with this event trigger.
     * @throws Exception    if handling the event fails
     *
     */
    void handle(Object event, Object context) throws Exception;
}
