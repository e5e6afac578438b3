// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;

import java.util.List;

/**
 * Client of the sign-in server. Every call may throw OperationFailedException when the server
 * cannot be reached or answers with an error, and ApplicationPermissionException when it refuses
 * this application.
 */
public interface CrowdClient {

    /** @throws com.atlassian.crowd.exception.UserNotFoundException when there is no such user */
    UserWithAttributes getUserWithAttributes(String name);

    /** The groups the user belongs to directly, at most maxResults of them from startIndex on. */
    List<Group> getGroupsForUser(String userName, int startIndex, int maxResults);

    /**
     * Checks the session token against the request's validation factors.
     *
     * @throws com.atlassian.crowd.exception.InvalidAuthenticationException when the token is not
     *         a valid session for these factors
     */
    void validateSSOAuthentication(String token, List<ValidationFactor> validationFactors);

    /** @throws com.atlassian.crowd.exception.InvalidAuthenticationException for an unknown token */
    User findUserFromSSOToken(String token);
}
