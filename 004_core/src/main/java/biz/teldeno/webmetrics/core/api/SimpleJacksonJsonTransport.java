/*
 * Replaces the Json transport's reading and writing with calls on the injected Jackson mapper, so
 * bodies follow that mapper's settings.
 */
package biz.teldeno.webmetrics.core.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.sitebricks.client.transport.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A Json transport that reads and writes content with the injected Jackson object
 * mapper.
 */
@Singleton
public class SimpleJacksonJsonTransport extends Json {

    private ObjectMapper om;

    @Inject
    public SimpleJacksonJsonTransport(ObjectMapper om) {
        this.om = om;
    }

    @Override
    public <T> T in(InputStream in, Class<T> type) throws IOException {
        return om.readValue(in, type);
    }

    @Override
    public <T> T in(InputStream in, TypeLiteral<T> type) throws IOException {
        // The Guice type is turned into a Jackson type, so generic targets such as List<Location>
        // keep their element type.
        return om.<T>readValue(in, om.getTypeFactory().constructType(type.getType()));
    }

    @Override
    public <T> void out(OutputStream out, Class<T> type, T data) throws IOException {
        try {
            om.writeValue(out, data);
        } catch (IOException e) {
            // An IOException on writing is rethrown unchecked, with the original as its cause.
            throw new RuntimeException(e);
        }
    }
}
