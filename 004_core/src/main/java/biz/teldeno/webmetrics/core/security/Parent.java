package biz.teldeno.webmetrics.core.security;

/**
 * Parent object declaration that contains the parents of the given account
 *
 */
public class Parent {
    /**
     * Plain bean, suited to JSON binding through its getters and setters.
     */
    private boolean rollupAccount;

    private String id;

    public boolean isRollupAccount() {
        return rollupAccount;
    }

    public void setRollupAccount(boolean rollupAccount) {
        this.rollupAccount = rollupAccount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
