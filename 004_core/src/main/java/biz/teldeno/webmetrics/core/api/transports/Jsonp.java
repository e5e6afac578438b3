package biz.teldeno.webmetrics.core.api.transports;

import biz.teldeno.webmetrics.core.api.JsonpResponse;
import biz.teldeno.webmetrics.core.api.RestResponse;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.sitebricks.client.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes a reply as JSONP: the JSON text passed to the function named by the request's
 * "callback" parameter. AbstractRestApi picks this transport only after checking that name.
 */
public class Jsonp implements Transport {

    private Provider<HttpServletRequest> requestProvider;
    private ObjectMapper om;

    @Inject
    public Jsonp(Provider<HttpServletRequest> requestProvider, ObjectMapper om) {
        this.requestProvider = requestProvider;
        this.om = om;
    }

    @Override
    public <T> T in(InputStream in, Class<T> type) throws IOException {
        // Reading is plain JSON; the callback wrapping applies only to output.
        return om.readValue(in, type);
    }

    @Override
    public <T> T in(InputStream in, TypeLiteral<T> type) throws IOException {
        // Resolves the full generic type, so Jackson builds for example a List of Location objects
        // rather than a list of maps.
        return om.<T>readValue(in, om.getTypeFactory().constructType(type.getType()));
    }

    @Override
    public <T> void out(OutputStream out, Class<T> type, T data) throws IOException {
        String callback = requestProvider.get().getParameter("callback");
        String js;
        // RestResponse replies get their JavaScript form from JsonpResponse. Any other value is
        // wrapped as callback(json);.
        if (data instanceof RestResponse) {
            js = new JsonpResponse(callback, (RestResponse) data, om).toJavaScript();
        } else {
            js = callback + "(" + om.writeValueAsString(data) + ");";
        }
        // Always UTF-8, whatever charset the request names.
        out.write(js.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String contentType() {
        return "application/javascript";
    }
}
