package biz.teldeno.webmetrics.core.security;

import com.atlassian.crowd.integration.http.util.CrowdHttpValidationFactorExtractor;
import com.atlassian.crowd.model.authentication.ValidationFactor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This implementation ignores the user-agent and uses only the X-Forwarded-For header
 * as a validation factor.
 */
public class XFFOnlyCrowdHttpValidationFactorExtractorImpl implements CrowdHttpValidationFactorExtractor
{
    /**
     * Null-safe get-trim-check of the X-FORWARDED-FOR header.
     */
    private String getXffHeader(HttpServletRequest request)
    {
        // A null request gives no factors instead of a NullPointerException.
        if (request == null)
        {
            return null;
        }

        String xffHeader = request.getHeader("X-FORWARDED-FOR");
        if (xffHeader == null)
        {
            return null;
        }

        xffHeader = xffHeader.trim();
        if ("".equals(xffHeader))
        {
            return null;
        }
        return xffHeader;
    }

    /**
     * This method extracts the validation factors from the http request.
     *
     * @return A list holding the X-Forwarded-For factor, or an empty list if the header is absent or blank.
     */
    public List<ValidationFactor> getValidationFactors(HttpServletRequest request)
    {
        List<ValidationFactor> factors = new ArrayList<ValidationFactor>();
        String xffHeader = getXffHeader(request);
        if (xffHeader == null)
        {
            return factors;
        }
        // The whole header value, including any comma-separated chain, becomes one factor.
        // User-agent and remote address are never added.
        factors.add(new ValidationFactor("X-Forwarded-For", xffHeader));
        return factors;
    }
}
