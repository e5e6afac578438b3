// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.service.client;

import java.util.Properties;

/**
 * Client properties read from the keys application.name, application.password,
 * application.login.url, crowd.base.url and session.tokenkey.
 */
public class ClientPropertiesImpl implements ClientProperties {

    private final String applicationName;
    private final String applicationPassword;
    private final String applicationAuthenticationURL;
    private final String baseURL;
    private final String cookieTokenKey;

    private ClientPropertiesImpl(Properties properties) {
        applicationName = properties.getProperty("application.name");
        applicationPassword = properties.getProperty("application.password");
        applicationAuthenticationURL = properties.getProperty("application.login.url");
        baseURL = properties.getProperty("crowd.base.url");
        cookieTokenKey = properties.getProperty("session.tokenkey");
    }

    public static ClientPropertiesImpl newInstanceFromProperties(Properties properties) {
        return new ClientPropertiesImpl(properties);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationPassword() {
        return applicationPassword;
    }

    public String getApplicationAuthenticationURL() {
        return applicationAuthenticationURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public String getCookieTokenKey() {
        return cookieTokenKey;
    }
}
