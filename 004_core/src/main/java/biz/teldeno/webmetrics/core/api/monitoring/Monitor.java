package biz.teldeno.webmetrics.core.api.monitoring;

/**
 * A monitor as the monitoring service lists it: its id, its name and the name of the account it
 * belongs to.
 */
public class Monitor {

    private String id;
    private String name;
    /**
     * The owning account's name, not its id. All three fields stay null until set, and nothing
     * here checks their form.
     */
    private String accountName;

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

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
