/*
 * Wraps a RestResponse as a JavaScript call to a named callback, serialising the response with the
 * given mapper.
 */
package biz.teldeno.webmetrics.core.api;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Convenience wrapper for JSONP responses
 */
public class JsonpResponse {
    private String callbackName;
    private RestResponse restResponse;
    private ObjectMapper objectMapper;

    public JsonpResponse(String callbackName, RestResponse restResponse, ObjectMapper objectMapper) {

        this.callbackName = callbackName;
        this.restResponse = restResponse;
        this.objectMapper = objectMapper;
    }

    public String toJavaScript() throws IOException {
        String restResponseJson = objectMapper.writeValueAsString(restResponse);
        // With callback jsonp12 and serialised JSON J, the output is jsonp12(J); and the callback
        // name is inserted as given.
        StringBuilder js = new StringBuilder(callbackName).append('(')
                        .append(restResponseJson).append(");");
        return js.toString();
    }
}
