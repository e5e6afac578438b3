package biz.teldeno.webmetrics.agent.api;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers shared by the HTTP client and the script utilities.
 */
public class HttpUtils {

    /**
     * Resolves a url (absolute, host-relative, path-relative or query-only) against a base url, as
     * a browser does for a link or a Location header; an absolute url comes back unchanged.
     */
    public static String resolveUrl(String baseUrl, String url) {
        try {
            URL base = new URL(baseUrl);
            if (url.startsWith("?")) {
                String path = base.getPath().isEmpty() ? "/" : base.getPath();
                return new URL(base, path + url).toString();
            }
            return new URL(base, url).toString();
        } catch (MalformedURLException e) {
            // A malformed base or url becomes an unchecked exception that names both values.
            throw new IllegalArgumentException("Cannot resolve '" + url + "' against '" + baseUrl + "': " + e.getMessage(), e);
        }
    }
}
