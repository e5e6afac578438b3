package biz.teldeno.webmetrics.core.json;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads a Date from ISO 8601 text (a date, or a date and time with or without offset; no offset
 * means UTC). A number is taken as milliseconds since the epoch.
 */
public class ISO8601DateDeserializer extends JsonDeserializer<Date>
{
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
        // A JSON integer is epoch milliseconds; for example, 0 is 1970-01-01T00:00:00Z.
        if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
        {
            return new Date(jp.getLongValue());
        }
        String text = jp.getText().trim();
        // Blank text, after trimming, gives null rather than an error.
        if (text.length() == 0)
        {
            return null;
        }
        try
        {
            // Takes the zoned form when the text has an offset, else the local one. For example,
            // 2016-03-01T12:30 is read as 12:30 UTC.
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime::from, LocalDateTime::from);
            if (parsed instanceof ZonedDateTime)
            {
                return Date.from(((ZonedDateTime) parsed).toInstant());
            }
            return Date.from(((LocalDateTime) parsed).toInstant(ZoneOffset.UTC));
        }
        catch (DateTimeParseException e)
        {
            try
            {
                // A date alone, such as 2016-03-01, is taken as midnight UTC that day.
                return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
            }
            catch (DateTimeParseException e2)
            {
                // Anything else is reported through Jackson as a bad string for Date.
                throw ctxt.weirdStringException(Date.class, "not an ISO 8601 date: " + text);
            }
        }
    }
}
