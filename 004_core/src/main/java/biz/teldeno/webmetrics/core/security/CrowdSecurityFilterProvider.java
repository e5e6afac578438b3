/*
 * Holds one CrowdSecurityFilter built from the shared authenticator and client properties.
 * CrowdModule binds it as an eager singleton, so it is constructed when the injector starts and
 * get returns that same filter.
 */
package biz.teldeno.webmetrics.core.security;

import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;
import com.atlassian.crowd.integration.http.filter.CrowdSecurityFilter;
import com.atlassian.crowd.service.client.ClientProperties;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class CrowdSecurityFilterProvider implements Provider<CrowdSecurityFilter> {

    private CrowdSecurityFilter filter;

    @Inject
    public CrowdSecurityFilterProvider(ClientProperties clientProperties, CrowdHttpAuthenticator authenticator) {
        filter = new CrowdSecurityFilter(authenticator, clientProperties);
    }

    @Override
    public CrowdSecurityFilter get() {
        return filter;
    }
}
