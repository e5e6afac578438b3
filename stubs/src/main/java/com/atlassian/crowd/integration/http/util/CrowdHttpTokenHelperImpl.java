// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.http.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the token from the request's cookies.
 */
public class CrowdHttpTokenHelperImpl implements CrowdHttpTokenHelper {

    private final CrowdHttpValidationFactorExtractor validationFactorExtractor;

    private CrowdHttpTokenHelperImpl(CrowdHttpValidationFactorExtractor validationFactorExtractor) {
        this.validationFactorExtractor = validationFactorExtractor;
    }

    public static CrowdHttpTokenHelper getInstance(CrowdHttpValidationFactorExtractor validationFactorExtractor) {
        return new CrowdHttpTokenHelperImpl(validationFactorExtractor);
    }

    public String getCrowdToken(HttpServletRequest request, String tokenName) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null || tokenName == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (tokenName.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public CrowdHttpValidationFactorExtractor getValidationFactorExtractor() {
        return validationFactorExtractor;
    }
}
