// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.service.client;

/**
 * How this application reaches and signs in to the sign-in server.
 */
public interface ClientProperties {

    String getApplicationName();

    String getApplicationPassword();

    /** Where users are sent to sign in. */
    String getApplicationAuthenticationURL();

    /** Root URL of the sign-in server, for example http://host:8095/crowd/ */
    String getBaseURL();

    /** Name of the cookie that carries the session token. */
    String getCookieTokenKey();
}
