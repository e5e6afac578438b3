/*
 * Helpers for Apache HttpClient responses that decide whether a status code is a redirect and
 * extract the redirect target, optionally resolving it against a base URL.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.agent.api.HttpUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpClientUtils {

    public static boolean isRedirect(HttpResponse response) {
        // A missing response is treated as not a redirect rather than raising an error.
        if (response == null) return false;
        return isRedirect(response.getStatusLine().getStatusCode());
    }

    public static boolean isRedirect(int statusCode) {
        //304 is actually in the range 300..400 but shouldn't be treated as redirect
        return statusCode >= 300 && statusCode < 400 && statusCode != 304;
    }

    /**
     * Returns null when there is no Location header; otherwise a relative target is resolved
     * against baseUrl by HttpUtils.resolveUrl.
     */
    public static String getRedirectLocation(String baseUrl, HttpResponse response) {
        String newLocation = getRedirectLocation(response);
        if (newLocation == null) return null;
        return HttpUtils.resolveUrl(baseUrl, newLocation);
    }

    public static String getRedirectLocation(HttpResponse response) {
        if (response == null) return null;
        // If several Location headers are present, the last one is used.
        Header locationHeader = response.getLastHeader("location");
        if (locationHeader == null) return null;
        return locationHeader.getValue();
    }

}
