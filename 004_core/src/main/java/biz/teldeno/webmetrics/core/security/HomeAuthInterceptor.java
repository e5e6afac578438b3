/*
 * Authenticates each intercepted handler call before it runs. The identity comes either from a
 * username header or from a session cookie, may be switched to a sub-account, and is then checked
 * against the method's RequirePermission annotation. The resolved identity is copied into the one
 * the provider supplies for this call, so handlers can read it. Authentication failures become
 * JSON replies instead of exceptions: forbidden for bad credentials or unknown users, and a server
 * error when the home API call fails.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.api.RestResponse;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.google.sitebricks.client.transport.Json;
import com.google.sitebricks.headless.Reply;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class HomeAuthInterceptor implements MethodInterceptor {

    private static final Log LOG = new Log();

    @Inject
    private Provider<HttpServletRequest> requestProvider;

    @Inject
    private IdentityService identityService;

    @Inject
    private Provider<Identity> identityProvider;

    @Inject
    @Named("subaccount.cookie.name")
    private String subAccountCookieName;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        HttpServletRequest request = requestProvider.get();
        Identity requestIdentity = identityProvider.get();

        String fqdn = request.getServerName();
        // The domain is the server name after its first dot, so "api.example.com" gives
        // "example.com". A name with no dot is used whole, because indexOf returns -1.
        String domain = fqdn.substring(fqdn.indexOf('.') + 1);

        String username = request.getHeader("X-WM2-Username");
        String accountId = request.getHeader("X-WM2-AccountId");        

        try {
            Identity identity = null;
            // A non-empty username header takes precedence over cookies; in that case the
            // sub-account id comes from the X-WM2-AccountId header.
            if (TextUtils.stringSet(username)) {
                identity = identityService.getIdentityFromUsername(username, domain);
                if (identity.isEnteredUnderParent(accountId)) {
                    identity.updateIdentityWithSubAccountIdAndCompanyName(accountId);
                }
            } else {
                String cookie = getCookie(request, "crowd.token_key");
                // On the cookie path, the header account id is replaced by the sub-account cookie
                // value, which is null when that cookie is absent.
                accountId = getCookie(request, subAccountCookieName);
                if (cookie == null) {
                    // A missing token ends in a forbidden reply through the catch below.
                    throw new InvalidAuthenticationException("no authentication token found");
                }

                identity = identityService.getIdentityFromCookie(cookie, domain);
                if (identity.isEnteredUnderParent(accountId)) {
                    identity.updateIdentityWithSubAccountIdAndCompanyName(accountId);
                }
            }

            LOG.info("User [%s] in group [%s] authenticated", identity.getUsername(), identity.getAccountId());

            // The copy must happen before checkPermissions, so that the handler, if it proceeds,
            // sees the authenticated identity.
            identity.copyTo(requestIdentity);
            return checkPermissions(invocation, identity);
        } catch (InvalidAuthenticationException e) {
            LOG.info("[%s] authentication failed: %s",
                    request.getRequestURI(), e.getMessage());
            RestResponse response = new RestResponse();
            response.addError("Authentication failed", e.getMessage());
            return Reply.with(response).as(Json.class).forbidden();
        } catch (UserNotFoundException e) {
            LOG.info("[%s] user [%s] not found", request.getRequestURI(), username);
            RestResponse response = new RestResponse();
            response.addError("Invalid username", e.getMessage());
            return Reply.with(response).as(Json.class).forbidden();
        } catch (HomeApplicationException e) {
            LOG.info("[%s] home client authentication failed: %s", request.getRequestURI(), e.getMessage());
            RestResponse response = new RestResponse();
            response.addError("Something went wrong on our end. Please contact support.", e.getMessage());
            return Reply.with(response).as(Json.class).error();
        }
    }

    /**
     * Returns the value of the first cookie whose name matches case-insensitively, or null when
     * nothing matches or no cookies are sent.
     */
    private String getCookie(HttpServletRequest request, String cookie) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie c : cookies) {
            if ((c.getName() != null) && (c.getName().equalsIgnoreCase(cookie))) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Proceeds when the method has no RequirePermission annotation. Otherwise the enum constant's
     * name must appear among the identity's permission strings; if it does not, a 403 JSON reply
     * is returned without calling the handler.
     */
    private Object checkPermissions(MethodInvocation invocation, Identity identity) throws Throwable {
        RequirePermission requirePermission = invocation.getMethod().getAnnotation(RequirePermission.class);
        if (requirePermission == null) {
            return invocation.proceed();
        }
        Permission permission = requirePermission.value();
        if (permission == null) {
            return invocation.proceed();
        }
        if (!identity.getPermissions().contains(permission.name())) {
            LOG.info("User [%s] in group [%s] does not have permission [%s] to call [%s]", identity.getUsername(), identity.getAccountId(), permission.name(), invocation.getMethod().getName());

            RestResponse response = new RestResponse();
            response.addError(permission.name(), "You do not have sufficient permissions for this service", 403);
            return Reply.with(response).as(Json.class).forbidden();
        }
        return invocation.proceed();
    }
}
