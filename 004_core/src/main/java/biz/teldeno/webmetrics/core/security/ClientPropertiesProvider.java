/*
 * Turns the application's security.crowd.* settings into the Crowd library's ClientProperties. The
 * constructor copies each named value under the key the library reads, builds the properties
 * object once, and get hands back that same object. As a singleton, it reads the configuration a
 * single time per injector, and CrowdClientProvider, CrowdHttpAuthenticatorProvider and
 * CrowdSecurityFilterProvider all depend on the result.
 */
package biz.teldeno.webmetrics.core.security;

import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Properties;

@Singleton
public class ClientPropertiesProvider implements Provider<ClientProperties> {

    private final ClientProperties cp;

    @Inject
    public ClientPropertiesProvider(
            @Named("security.crowd.application.name") String applicationName,
            @Named("security.crowd.application.password") String applicationPassword,
            @Named("security.crowd.application.login.url") String applicationLoginUrl,

            @Named("security.crowd.session.isAuthenticated") String sessionIsAuthenticated,
            @Named("security.crowd.session.tokenKey") String sessionTokenKey,
            @Named("security.crowd.session.validationInterval") int sessionValidationInterval,
            @Named("security.crowd.session.lastValidation") String sessionLastValidation,

            @Named("security.crowd.server.url") String crowdServerUrl,
            @Named("security.crowd.base.url") String crowdBaseUrl) {

        //The Crowd library expects different property names, so we need to rename them for this to work
        Properties renamedCrowdProperties = new Properties();
        renamedCrowdProperties.setProperty("application.name", applicationName);
        renamedCrowdProperties.setProperty("application.password", applicationPassword);
        renamedCrowdProperties.setProperty("application.login.url", applicationLoginUrl);
        renamedCrowdProperties.setProperty("crowd.server.url", crowdServerUrl);
        renamedCrowdProperties.setProperty("crowd.base.url", crowdBaseUrl);

        // The library's session keys are all lowercase, so for example
        // security.crowd.session.tokenKey is stored as session.tokenkey.
        renamedCrowdProperties.setProperty("session.isauthenticated", sessionIsAuthenticated);
        renamedCrowdProperties.setProperty("session.tokenkey", sessionTokenKey);
        // Properties holds only strings, so the integer interval is written back as text; for
        // example, 300 becomes "300".
        renamedCrowdProperties.setProperty("session.validationinterval", Integer.toString(sessionValidationInterval));
        renamedCrowdProperties.setProperty("session.lastvalidation", sessionLastValidation);

        // Every setting must be non-null, because Properties rejects null values in setProperty,
        // so a missing value fails construction above before this line.
        cp = ClientPropertiesImpl.newInstanceFromProperties(renamedCrowdProperties);
    }

    @Override
    public ClientProperties get() {
        return cp;
    }
}
