package biz.teldeno.webmetrics.core.marketo;

/**
 * An event for one account, sent as JSON by {@link Marketo#fire(MarketoEvent)}.
 */
public class MarketoEvent {

    /**
     * Both values are passed on as given; nothing here checks them.
     */
    private String eventType;
    private String accountId;

    /**
     * Leaves both fields null; the setters fill them in, as a JSON mapper would.
     */
    public MarketoEvent() {
    }

    public MarketoEvent(String eventType, String accountId) {
        this.eventType = eventType;
        this.accountId = accountId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
