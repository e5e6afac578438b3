package biz.teldeno.webmetrics.core.json;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.junit.Test;

public class ISO8601DateTest
{
    public static class Bean
    {
        private Date when;

        @JsonSerialize(using = ISO8601DateFormatter.class)
        public Date getWhen()
        {
            return when;
        }

        @JsonDeserialize(using = ISO8601DateDeserializer.class)
        public void setWhen(Date when)
        {
            this.when = when;
        }
    }

    @Test
    public void datesTravelAsIso8601Text() throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        Bean bean = new Bean();
        // 1456835405250 ms is 2016-03-01T12:30:05.250Z.
        bean.setWhen(new Date(1456835405250L));
        String json = mapper.writeValueAsString(bean);
        assertEquals("{\"when\":\"2016-03-01T12:30:05.250Z\"}", json);
        assertEquals(1456835405250L, mapper.readValue(json, Bean.class).getWhen().getTime());
        // 12:30:05 at +01:00 is 11:30:05Z, one hour (3600000 ms) before 12:30:05Z, with no
        // milliseconds.
        assertEquals(1456835405000L - 3600000L,
                mapper.readValue("{\"when\":\"2016-03-01T12:30:05+01:00\"}", Bean.class).getWhen().getTime());
    }
}
