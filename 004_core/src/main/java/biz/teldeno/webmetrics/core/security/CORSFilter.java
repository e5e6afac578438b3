/*
 * Servlet filter that adds CORS response headers when enabled. It takes the allowed origin either
 * from a fixed setting or by echoing the request's Origin, optionally only after that Origin
 * passes a comma-separated whitelist. The whitelist may carry a domain placeholder that is filled
 * from the server name. Preflight OPTIONS requests are answered by the filter itself, and every
 * other request continues down the chain, with or without headers.
 */
package biz.teldeno.webmetrics.core.security;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;

@Singleton
public class CORSFilter implements Filter {

    private Boolean enabled;
    private String allowOrigin;
    private String whitelist;
    private String allowHeaders;
    private String allowMethods;
    /**
     * This default only matters for the no-argument constructor; the injected constructor replaces
     * it with the holder value, which defaults to false.
     */
    private Boolean allowCredentials = true;
    private String exposeHeaders;
    private int maxAge = -1;

    /**
     * Sets allowOrigin to the local host name and fixes the methods, headers and max-age;
     * whitelist and exposeHeaders stay null.
     */
    public CORSFilter() throws UnknownHostException {
        InetAddress addr = InetAddress.getLocalHost();
        this.allowOrigin = addr.getHostName();
        this.allowHeaders = "*";
        this.allowMethods = "GET,HEAD,POST,PUT,DELETE,OPTIONS";
        this.maxAge = 86400;    // 24 hours
    }

    /**
     * Each holder keeps its field initializer when its named binding is missing, so only enabled
     * and allowOrigin must be bound.
     */
    @Inject
    public CORSFilter(@Named("security.cors.enabled") Boolean enabled,
                      @Named("security.cors.allowOrigin") String allowOrigin,
                      WhitelistOptionHolder whitelistOption,
                      AllowMethodsOptionHolder allowMethodsOption,
                      AllowCredentialsOptionHolder allowCredentialsOption,
                      AllowHeadersOptionHolder allowHeadersOption,
                      ExposeHeadersOptionHolder exposeHeadersOption,
                      MaxAgeOptionHolder maxAgeOption) {
        this.enabled = enabled;
        this.allowOrigin = allowOrigin;
        this.whitelist = whitelistOption.value;
        this.allowMethods = allowMethodsOption.value;
        this.allowCredentials = allowCredentialsOption.value;
        this.allowHeaders = allowHeadersOption.value;
        this.exposeHeaders = exposeHeadersOption.value;
        this.maxAge = maxAgeOption.value;
    }

    public void init(FilterConfig fConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!enabled) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse httpResponse = ((HttpServletResponse) response);
        // The cast requires the container to pass Jetty's Request object.
        String origin = ((Request) request).getHeader("Origin");
        String allowOriginOrEcho = null;
        // In echo mode with an Origin present, the origin is echoed either unconditionally or only
        // on a whitelist match; in every other case the configured allowOrigin is used as is.
        if (null != origin && allowOrigin.equals("echo")) {
            if (null != this.whitelist) {
                String whitelist = this.whitelist;
                if (whitelist.contains("#{domain}")) {
                    String fqdn = request.getServerName();
                    String domain = fqdn.substring(fqdn.indexOf('.') + 1);
                    whitelist = whitelist.replace("#{domain}", domain);
                }
                String[] whitelisted = StringUtils.split(whitelist, ',');
                boolean found = false;
                for (String whitelistOrigin : whitelisted) {
                    if (origin.equals(whitelistOrigin)) {
                        found = true;
                    } else if ((whitelistOrigin.startsWith(".")) && (origin.endsWith(whitelistOrigin))) {
                        found = true;
                    } else if ((whitelistOrigin.endsWith(":*")) &&
                            (origin.startsWith(whitelistOrigin.substring(0, whitelistOrigin.length() - 1)))) {
                        found = true;
                    }
                    if (found) {
                        allowOriginOrEcho = origin;
                        break;
                    }
                }
            } else {
                // Without a whitelist, any origin is echoed.
                allowOriginOrEcho = origin;
            }
        } else {
            allowOriginOrEcho = this.allowOrigin;
        }
        // No headers are added in four cases: there is no Origin, there is no allowed value, the
        // value is neither "*" nor contains the origin as a substring, or credentials are on and
        // the value differs from the origin. With credentials enabled, a "*" setting therefore
        // never emits headers.
        if ((null == origin) || (null == allowOriginOrEcho) ||
                ((!allowOriginOrEcho.equals("*")) && (!allowOriginOrEcho.contains(origin))) ||
                ((this.allowCredentials) && (!allowOriginOrEcho.equals(origin)))) {
            chain.doFilter(request, response);
            return;
        }
        httpResponse.addHeader("Access-Control-Allow-Origin", allowOriginOrEcho);
        httpResponse.addHeader("Access-Control-Allow-Methods", this.allowMethods);
        httpResponse.addHeader("Access-Control-Allow-Headers", this.allowHeaders);
        if (this.allowCredentials) {
            httpResponse.addHeader("Access-Control-Allow-Credentials", "true");
        }
        // A preflight gets expose-headers (if non-empty), max-age and a content type, then returns
        // without calling the chain, so no handler runs for OPTIONS.
        if (((HttpServletRequest) request).getMethod().equals("OPTIONS")) {
            if (null != this.exposeHeaders && this.exposeHeaders.length() > 0) {
                httpResponse.addHeader("Access-Control-Expose-Headers", this.exposeHeaders);
            }
            // The holder default of -1 is sent literally as "-1".
            httpResponse.addHeader("Access-Control-Max-Age", String.valueOf(this.maxAge));
            httpResponse.addHeader("Content-Type", "text/plain charset=UTF-8");
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Optional injection assigns value only when the named binding exists; otherwise the
     * initializer stays.
     */
    static class WhitelistOptionHolder {
        @Inject(optional = true)
        @Named("security.cors.whitelist")
        String value = null;
    }

    static class AllowMethodsOptionHolder {
        @Inject(optional = true)
        @Named("security.cors.allowMethods")
        String value = "HEAD,GET,POST,PUT,PATCH,DELETE,OPTIONS";
    }

    static class AllowCredentialsOptionHolder {
        @Inject(optional = true)
        @Named("security.cors.allowCredentials")
        boolean value = false;
    }

    static class AllowHeadersOptionHolder {
        @Inject(optional = true)
        @Named("security.cors.allowHeaders")
        String value = "";
    }

    static class ExposeHeadersOptionHolder {
        @Inject(optional = true)
        @Named("security.cors.exposeHeaders")
        String value = "";
    }

    static class MaxAgeOptionHolder {
        @Inject(optional = true)
        @Named("security.cors.maxAge")
        int value = -1;
    }

}
