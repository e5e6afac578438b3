// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.http.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the session token of a request and the factors it must be validated with.
 */
public interface CrowdHttpTokenHelper {

    /** The value of the cookie named tokenName, or null when the request has none. */
    String getCrowdToken(HttpServletRequest request, String tokenName);

    CrowdHttpValidationFactorExtractor getValidationFactorExtractor();
}
