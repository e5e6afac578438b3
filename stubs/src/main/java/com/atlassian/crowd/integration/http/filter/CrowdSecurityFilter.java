// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.http.filter;

import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;
import com.atlassian.crowd.service.client.ClientProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets only signed-in requests through; the others are sent to the application's sign-in page.
 */
public class CrowdSecurityFilter implements Filter {

    private final CrowdHttpAuthenticator authenticator;
    private final ClientProperties clientProperties;

    public CrowdSecurityFilter(CrowdHttpAuthenticator authenticator, ClientProperties clientProperties) {
        this.authenticator = authenticator;
        this.clientProperties = clientProperties;
    }

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        if (authenticator.isAuthenticated(httpRequest, httpResponse)) {
            chain.doFilter(request, response);
        } else {
            httpResponse.sendRedirect(clientProperties.getApplicationAuthenticationURL());
        }
    }

    public void destroy() {
    }
}
