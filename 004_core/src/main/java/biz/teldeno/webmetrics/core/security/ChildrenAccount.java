package biz.teldeno.webmetrics.core.security;

/**
 * A sub-account listed under its parent account: its id and company name.
 */
public class ChildrenAccount {

    /**
     * Both fields stay null until set; nothing here checks the id's form.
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
