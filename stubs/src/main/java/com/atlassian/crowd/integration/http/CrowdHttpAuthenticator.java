// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.http;

import com.atlassian.crowd.model.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides from a request's session token whether it comes from a signed-in user.
 */
public interface CrowdHttpAuthenticator {

    /** True only when the request carries a token the sign-in server accepts. */
    boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response);

    /**
     * The user the request's token belongs to.
     *
     * @throws com.atlassian.crowd.exception.InvalidAuthenticationException when there is no valid token
     */
    User getUser(HttpServletRequest request);
}
