package biz.teldeno.webmetrics.core.api;

import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Provides a shared Jackson object mapper that does not write dates as timestamps and
 * ignores unknown properties when reading.
 */
@Singleton
public class ObjectMapperProvider implements Provider<ObjectMapper> {

    private ObjectMapper mapper = new ObjectMapper();

    public ObjectMapperProvider() {
        // Dates are written in text form rather than as epoch milliseconds.
        mapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Unknown JSON fields are skipped instead of failing deserialization.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ObjectMapper get() {
        return mapper;
    }
}
