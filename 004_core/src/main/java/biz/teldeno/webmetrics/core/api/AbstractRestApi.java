package biz.teldeno.webmetrics.core.api;

import biz.teldeno.webmetrics.core.api.transports.Jsonp;

import com.google.inject.Inject;
import com.google.sitebricks.client.Transport;
import com.google.sitebricks.client.transport.Json;
import com.google.sitebricks.headless.Reply;
import com.google.sitebricks.headless.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * Provide utility methods for subclasses to send responses.
 * 
 */
public class AbstractRestApi {

    @Inject
    private Request request;

    /**
     * Sends a RestResponse to the client in an appropriate format based on the client's
     * request parameters. If a callback parameter is present, sends the response as
     * JSONP; otherwise, sends the response as plain JSON. The HTTP status code will be 200
     * unless the RestResponse has errors. In such cases, the status code will be the
     * highest status code among the errors, or 500 if none of the errors has one.
     * 
     * @param response the REST response to send back to the client
     * @return the REST response to send back to the client, with an appropriate HTTP
     *         status code
     */
    protected Reply<RestResponse> sendReply(final RestResponse response) {

        // Propagate any error status codes back to the client via the HTTP status code.
        if (response.hasErrors()) {
            // Starts below any real HTTP status, so staying at -1 means no error carried a status
            // code.
            int worstStatusCode = -1;
            for (RestError error : response.getErrors()) {
                if (error.getStatusCode() != null) {
                    // Takes the numerically highest code, so a 500 outranks a 404 regardless of
                    // the order the errors were added.
                    worstStatusCode = Math.max(worstStatusCode, error.getStatusCode());
                }
            }

            // Code 500 should be returned when no error has a status code.
            if (worstStatusCode == -1)
                worstStatusCode = 500;

            // The error body is still sent with the same JSON or JSONP transport as a successful
            // reply.
            return Reply.with(response).as(getReplyType()).status(worstStatusCode);
        }

        return Reply.with(response).as(getReplyType()).ok();
    }

    /**
     * Sends a String to the client.
     * 
     * Parses the "callback" parameter to determine if the response should be sent as
     * JSONP, where String would represent the data parameter. If no "callback" parameter
     * is in the request, the String is sent as JSON.
     * 
     * @param response the String to be sent to the client.
     * @return a String in the proper response type.
     */
    protected Reply<String> sendReply(final String response) {
        return Reply.with(response).as(getReplyType()).ok();
    }

    /**
     * Sends a String to the client.
     * 
     * Parses the "callback" parameter to determine if the response should be sent as
     * JSONP, where String would represent the data parameter. If no "callback" parameter
     * is in the request, the String is sent as JSON. Enables setting the
     * response's HTTP status code.
     * 
     * @param response the String to be sent to the client.
     * @param httpStatusCode the HTTP status code to be sent.
     * @return a String in the proper response type, with the specified status code.
     */
    protected Reply<String> sendReply(final String response, final int httpStatusCode) {
        return Reply.with(response).as(getReplyType()).status(httpStatusCode);
    }

    /**
     * Determines the transport type for the response, whether the request specified a
     * JSONP callback or not.
     * 
     * Parses the "callback" parameter to determine if the response should be sent as
     * JSONP. If the callback parameter conforms to a whitelist, returns the Jsonp transport
     * class. Otherwise, returns the Json transport class.
     * 
     * @return a class implementing the Transport interface, to send the response to the
     *         client.
     */
    @SuppressWarnings("unchecked")
    protected Class<? extends Transport> getReplyType() {
        // A missing request or callback, or a callback that fails the whitelist, falls back to
        // plain JSON rather than failing the request.
        if (null != request && null != request.param("callback")
                && isLegit(request.param("callback"))) {
            return Jsonp.class;
        }

        return Json.class;
    }

    /**
     * The code is always "Error"; only the message and HTTP status vary.
     */
    protected RestError makeRestError(String message, int statusCode) {
        return new RestError("Error", message, statusCode);
    }

    /**
     * Defend against JSONP abuse by whitelisting a string of reasonable length, that
     * matches a simple regex.
     * 
     * @param s the string to test
     * @return true if the string is whitelisted
     */
    private static boolean isLegit(String s) {
        // Checked from cheapest to most specific; the length cap keeps the regex from scanning
        // very long input.
        if (StringUtils.isEmpty(s))
            return false;
        if (!StringUtils.startsWithIgnoreCase(s, "jsonp"))
            return false;
        if (StringUtils.length(s) > 128)
            return false;
        // Only "jsonp" followed by one or more digits passes, for example "jsonp1234"; "JSONP1"
        // passes the case-insensitive prefix check but fails here.
        if (!s.matches("^jsonp\\d+$"))
            return false;
        return true;
    }

}
