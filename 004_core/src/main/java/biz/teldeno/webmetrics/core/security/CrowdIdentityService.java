/*
 * Builds an Identity for a Crowd user from two Crowd lookups: the user's profile and up to
 * MAX_GROUPS of the user's groups. Group names are read as data: names starting with ROLE_PREFIX
 * become roles, and a 32-character name marks the user's account, whose description is taken as
 * the company. The username, cookie and domain variants all end in the same username lookup, while
 * account lookup by ID always fails.
 */
package biz.teldeno.webmetrics.core.security;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class CrowdIdentityService implements IdentityService {

    /**
     * Groups are fetched starting at index 0, so for a user in more than 50 groups only the first
     * 50 are examined for roles and account.
     */
    static final int MAX_GROUPS = 50;
    private static final String ROLE_PREFIX = "Role:";

    private Provider<Identity> identityProvider;
    private CrowdClient client;


    @Inject
    public CrowdIdentityService(Provider<Identity> identityProvider, CrowdClient client) {
        this.identityProvider = identityProvider;
        this.client = client;
    }

    /**
     * Returns identity based on the WebMetrics username passed in as a parameter
     *
     * @param username - Crowd username
     * @return the identity with user details, roles and account
     */
    @Override
    public Identity getIdentityFromUsername(String username)
            throws UserNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, OperationFailedException {
        UserWithAttributes crowdUser = client.getUserWithAttributes(username);

        List<Group> groups = client.getGroupsForUser(username, 0, MAX_GROUPS);
        // An empty group list rejects the user outright, even though the profile lookup succeeded.
        if (groups.isEmpty()) {
            throw new InvalidAuthenticationException("The user is not associated with any groups");
        }
        Identity identity = identityProvider.get();
        identity.setUsername(crowdUser.getName());
        identity.setEmail(crowdUser.getEmailAddress());
        identity.setFirstName(crowdUser.getFirstName());
        identity.setLastName(crowdUser.getLastName());

        Set<String> roles = new HashSet<String>();

        for (Group group : groups) {
            String groupName = group.getName();
            if (groupName.startsWith(ROLE_PREFIX)) {
                // The prefix is stripped, so a group named Role:admin gives the role admin; the
                // HashSet drops duplicate roles.
                roles.add(groupName.substring(ROLE_PREFIX.length()));
            } else {
                if (groupName.length() == 32)  // sloppy ID check
                {
                    // If several groups qualify, the last one seen sets both account and company.
                    identity.setAccountId(groupName);
                    identity.setCompany(group.getDescription());
                }
            }
        }
        identity.setRoles(roles);
        return identity;
    }

    // The sign-in server is one for all domains, so the domain is not used.
    @Override
    public Identity getIdentityFromUsername(String username, String domain) {
        return getIdentityFromUsername(username);
    }

    @Override
    public Identity getIdentityFromCookie(String cookie) {
        return getIdentityFromCookie(cookie, null);
    }

    @Override
    public Identity getIdentityFromCookie(String cookie, String domain) {
        // Resolves the SSO token to a user and then repeats the full username lookup; the domain
        // is ignored.
        return getIdentityFromUsername(client.findUserFromSSOToken(cookie).getName());
    }

    @Override
    public Account getAccountByAccountId(String accountId, String domain) throws AccountNotFoundException {
        // Every call throws, whatever the ID or domain.
        throw new AccountNotFoundException("The sign-in server holds no account " + accountId);
    }

}
