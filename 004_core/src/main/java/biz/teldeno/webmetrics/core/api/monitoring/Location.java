package biz.teldeno.webmetrics.core.api.monitoring;

/**
 * A place monitors run from, as the monitoring service lists it.
 */
public class Location {

    /**
     * Both fields stay null until set; nothing here checks their form.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
