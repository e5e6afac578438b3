// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.http.util;

import com.atlassian.crowd.model.authentication.ValidationFactor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks from a request the properties a session token is bound to.
 */
public interface CrowdHttpValidationFactorExtractor {

    List<ValidationFactor> getValidationFactors(HttpServletRequest request);
}
