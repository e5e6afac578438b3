/*
 * Holds an account record as read from the home API, including its parent link and child accounts,
 * and turns the child list into an id-to-name lookup. HomeApiIdentityService reads the id, name,
 * parent, rollup flag and that lookup when it builds an Identity from a user.
 */
package biz.teldeno.webmetrics.core.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Account {

    private String name;
    private String id;
    private boolean active;
    private String accountType;
    private boolean enterpriseMonitoring;
    private boolean internalUnPaid;
    private boolean allowOverage;
    /**
     * When set, convertUser takes the parent's id and rollup flag and ignores this account's own
     * rollupAccount value.
     */
    private Parent parent;
    private boolean rollupAccount;
    /**
     * May be null; getAccountIdToCompanyNameMap then returns null rather than an empty map.
     */
    private List<ChildrenAccount> childrenAccounts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public boolean isEnterpriseMonitoring() {
        return enterpriseMonitoring;
    }

    public void setEnterpriseMonitoring(boolean enterpriseMonitoring) {
        this.enterpriseMonitoring = enterpriseMonitoring;
    }

    public boolean isInternalUnPaid() {
        return internalUnPaid;
    }

    public void setInternalUnPaid(boolean internalUnPaid) {
        this.internalUnPaid = internalUnPaid;
    }

    public boolean isAllowOverage() {
        return allowOverage;
    }

    public void setAllowOverage(boolean allowOverage) {
        this.allowOverage = allowOverage;
    }

    public Parent getParent() {
        return parent;
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    public boolean isRollupAccount() {
        return rollupAccount;
    }

    public void setRollupAccount(boolean rollupAccount) {
        this.rollupAccount = rollupAccount;
    }

    public List<ChildrenAccount> getChildrenAccounts() {
        return childrenAccounts;
    }

    public void setChildrenAccounts(List<ChildrenAccount> childrenAccounts) {
        this.childrenAccounts = childrenAccounts;
    }
    
    /**
     * Builds a new HashMap from each child's id to its name. It returns null when childrenAccounts
     * is null and an empty map when the list is empty. With children [{id "7", name "A"}, {id "7",
     * name "B"}] the result is {"7" -> "B"}, because a later duplicate id overwrites the earlier
     * entry.
     */
    public Map<String, String> getAccountIdToCompanyNameMap(){
        Map<String, String> accountIdToCompanyNameMap = null;
        if(childrenAccounts != null){
            accountIdToCompanyNameMap = new HashMap<String, String>();
            for(ChildrenAccount childrenAccount : childrenAccounts){
                accountIdToCompanyNameMap.put(childrenAccount.getId(), childrenAccount.getName());
            }
        }
        return accountIdToCompanyNameMap;
    }

    /**
     * The parent and the children appear through their own toString output.
     */
    @Override
    public String toString() {
        return "Account [name=" + name + ", id=" + id + ", active=" + active
                + ", accountType=" + accountType + ", enterpriseMonitoring="
                + enterpriseMonitoring + ", internalUnPaid=" + internalUnPaid
                + ", allowOverage=" + allowOverage + ", parent=" + parent
                + ", rollupAccount=" + rollupAccount + ", childrenAccounts="
                + childrenAccounts + "]";
    }

}
