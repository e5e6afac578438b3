package biz.teldeno.webmetrics.core.security;

import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Who made the current request: the user, the account it acts for and what it may do. One
 * instance per request is injected; the auth interceptors fill it with copyTo.
 */
@RequestScoped
public class Identity {

    private String username;
    private String accountId;
    private String company;
    private String parentAccountId;
    private boolean rollupAccount;
    private Map<String, String> accountIdToCompanyNameMap;
    private List<String> permissions;
    /**
     * A single role and a set of roles are kept apart. copyTo copies both, but nothing keeps them
     * consistent.
     */
    private String role;
    private Set<String> roles;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * True when the given account is one of this identity's sub-accounts (and not its own
     * account), so the request may act for it.
     */
    public boolean isEnteredUnderParent(String subAccountId) {
        // A null id or a missing map gives false. The identity's own account never counts, even if
        // the map lists it.
        return subAccountId != null && !subAccountId.equals(accountId) && accountIdToCompanyNameMap != null
                && accountIdToCompanyNameMap.containsKey(subAccountId);
    }

    /**
     * Makes this identity act for the given sub-account, under that sub-account's company name.
     */
    public void updateIdentityWithSubAccountIdAndCompanyName(String subAccountId) {
        // Call only after isEnteredUnderParent returned true. With no map this throws, and an
        // unknown id sets company to null.
        company = accountIdToCompanyNameMap.get(subAccountId);
        // parentAccountId and the map are left unchanged; only the account and company switch.
        accountId = subAccountId;
    }

    /**
     * A shallow copy: the map, list and set are shared, so changing one in place changes it for
     * both identities.
     */
    public void copyTo(Identity other) {
        other.username = username;
        other.accountId = accountId;
        other.company = company;
        other.parentAccountId = parentAccountId;
        other.rollupAccount = rollupAccount;
        other.accountIdToCompanyNameMap = accountIdToCompanyNameMap;
        other.permissions = permissions;
        other.role = role;
        other.roles = roles;
        other.firstName = firstName;
        other.lastName = lastName;
        other.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getParentAccountId() {
        return parentAccountId;
    }

    public void setParentAccountId(String parentAccountId) {
        this.parentAccountId = parentAccountId;
    }

    public boolean isRollupAccount() {
        return rollupAccount;
    }

    public void setRollupAccount(boolean rollupAccount) {
        this.rollupAccount = rollupAccount;
    }

    public Map<String, String> getAccountIdToCompanyNameMap() {
        return accountIdToCompanyNameMap;
    }

    public void setAccountIdToCompanyNameMap(Map<String, String> accountIdToCompanyNameMap) {
        this.accountIdToCompanyNameMap = accountIdToCompanyNameMap;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
