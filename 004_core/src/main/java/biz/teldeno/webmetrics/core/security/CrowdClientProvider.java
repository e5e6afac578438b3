/*
 * Creates one REST Crowd client from the injected ClientProperties when the singleton provider is
 * built, and returns that same client on every get, so all Crowd calls share it.
 */
package biz.teldeno.webmetrics.core.security;

import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class CrowdClientProvider implements Provider<CrowdClient> {

    private CrowdClient client;

    @Inject
    public CrowdClientProvider(ClientProperties clientProperties) {
        client = new RestCrowdClientFactory().newInstance(clientProperties);
    }

    @Override
    public CrowdClient get() {
        return client;
    }
}
