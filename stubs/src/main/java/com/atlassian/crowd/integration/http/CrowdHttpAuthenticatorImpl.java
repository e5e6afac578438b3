// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.http;

import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelper;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Asks the sign-in server about the token on every request; nothing is remembered between
 * requests, so a token the server stops accepting is refused at once.
 */
public class CrowdHttpAuthenticatorImpl implements CrowdHttpAuthenticator {

    private final CrowdClient client;
    private final ClientProperties clientProperties;
    private final CrowdHttpTokenHelper tokenHelper;

    public CrowdHttpAuthenticatorImpl(CrowdClient client, ClientProperties clientProperties,
                                      CrowdHttpTokenHelper tokenHelper) {
        this.client = client;
        this.clientProperties = clientProperties;
        this.tokenHelper = tokenHelper;
    }

    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) {
        String token = tokenHelper.getCrowdToken(request, clientProperties.getCookieTokenKey());
        if (token == null) {
            return false;
        }
        try {
            client.validateSSOAuthentication(token,
                    tokenHelper.getValidationFactorExtractor().getValidationFactors(request));
            return true;
        } catch (InvalidAuthenticationException e) {
            return false;
        }
    }

    public User getUser(HttpServletRequest request) {
        String token = tokenHelper.getCrowdToken(request, clientProperties.getCookieTokenKey());
        if (token == null) {
            throw new InvalidAuthenticationException("The request carries no session token");
        }
        return client.findUserFromSSOToken(token);
    }
}
