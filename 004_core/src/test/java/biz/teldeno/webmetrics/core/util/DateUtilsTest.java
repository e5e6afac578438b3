package biz.teldeno.webmetrics.core.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest
{
    static Date at(int hour, int minute, int second)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 18, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Test
    public void roundDateUpGoesToTheNextMultipleAndKeepsOneItIsOn()
    {
        assertEquals(at(14, 25, 0), DateUtils.roundDateUp(at(14, 5, 30), 25));
        assertEquals(at(14, 25, 0), DateUtils.roundDateUp(at(14, 25, 30), 25));
    }
}
