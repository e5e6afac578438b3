/*
 * Builds the single CrowdHttpAuthenticator used for Crowd session checks from the shared Crowd
 * client, the client properties and the token helper. CrowdModule binds that helper to one that
 * uses only the X-Forwarded-For validation factor, and get returns the one authenticator each
 * time.
 */
package biz.teldeno.webmetrics.core.security;

import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;
import com.atlassian.crowd.integration.http.CrowdHttpAuthenticatorImpl;
import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelper;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class CrowdHttpAuthenticatorProvider implements Provider<CrowdHttpAuthenticator> {

    private final CrowdHttpAuthenticator authenticator;

    @Inject
    public CrowdHttpAuthenticatorProvider(CrowdClient crowdClient, ClientProperties clientProperties, CrowdHttpTokenHelper tokenHelper) {
        authenticator = new CrowdHttpAuthenticatorImpl(crowdClient, clientProperties, tokenHelper);
    }

    @Override
    public CrowdHttpAuthenticator get() {
        return authenticator;
    }
}
