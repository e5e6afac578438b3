package biz.teldeno.webmetrics.core.json;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a Date as ISO 8601 text in UTC with milliseconds, e.g. 2016-03-01T12:30:05.250Z.
 */
public class ISO8601DateFormatter extends JsonSerializer<Date>
{
    /**
     * XXX prints Z for a zero offset. The zone is needed because an Instant alone has no date
     * fields to format.
     */
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException
    {
        jgen.writeString(FORMAT.format(value.toInstant()));
    }
}
