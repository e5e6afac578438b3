/*
 * Guards service handler methods. Before each intercepted call it works out a caller username,
 * either from the X-WM2-Username header or, if that is absent, from a Crowd session on the
 * request. It then loads that user's identity through CrowdIdentityService and only afterwards
 * lets the call proceed. The collaborators arrive through method injection, so injection must have
 * been requested on the instance before invoke runs. Missing credentials or an unknown user end
 * the call with a forbidden reply, and a Crowd application permission failure ends it with an
 * error reply, so none of these reach the handler.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.util.Log;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;
import com.atlassian.crowd.model.user.User;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.sitebricks.headless.Reply;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class APIAuthInterceptor implements MethodInterceptor {

    private static final Log LOG = new Log();

    private CrowdHttpAuthenticator authenticator;
    private CrowdIdentityService crowdIdentityService;
    /**
     * Request, response and identity come through providers so that one interceptor instance can
     * serve every call, resolving them afresh on each invocation.
     */
    private Provider<HttpServletRequest> requestProvider;
    private Provider<HttpServletResponse> responseProvider;
    private Provider<Identity> identityProvider;

    @Inject
    public void injectStuff(
        CrowdHttpAuthenticator authenticator,
        CrowdIdentityService crowdIdentityService,
        Provider<HttpServletRequest> requestProvider,
        Provider<HttpServletResponse> responseProvider,
        Provider<Identity> identityProvider) {
        this.authenticator = authenticator;
        this.crowdIdentityService = crowdIdentityService;
        this.requestProvider = requestProvider;
        this.responseProvider = responseProvider;
        this.identityProvider = identityProvider;
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        LOG.debug("Checking API key");
        HttpServletRequest request = requestProvider.get();
        String username = request.getHeader("X-WM2-Username");
        try {
            // The header takes precedence when present; the Crowd session is consulted only when
            // the header is absent.
            if (username == null) {
                LOG.debug("No username in headers, checking for crowd token");
                HttpServletResponse response = responseProvider.get();
                if (!authenticator.isAuthenticated(request, response)) {
                    LOG.debug("Crowd token is also absent");
                    return Reply.with("Missing both username header and Crowd token").forbidden();
                }
                // The authenticator's user carries no attributes, so only its name is taken here
                // and the full record is fetched below by that name.
                User crowdUserWithoutAttributes = authenticator.getUser(request);
                username = crowdUserWithoutAttributes.getName();
            }
            // Covers a Crowd user whose name comes back null.
            if (username == null) {
                LOG.info("No username found, giving up");
                return Reply.with("Not authenticated").forbidden();
            }
            Identity identity = identityProvider.get();
            // Copies the looked-up details into the Identity this provider hands out rather than
            // replacing it. InvalidAuthenticationException, thrown for example when the user has
            // no groups, and OperationFailedException are not caught here and leave invoke.
            crowdIdentityService.getIdentityFromUsername(username).copyTo(identity);

            LOG.debug("User [%s] in group [%s] authenticated", identity.getUsername(), identity.getAccountId());

            return invocation.proceed();
        } catch (UserNotFoundException e) {
            LOG.warn("User [%s] not found", username);
            return Reply.with("Invalid username").forbidden();
        } catch (ApplicationPermissionException e) {
            LOG.severe("Crowd client authentication failed", e);
            return Reply.with("Something went wrong on our end. Please contact support.").error();
        }
    }
}
