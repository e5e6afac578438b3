package biz.teldeno.webmetrics.internal.api;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class LoadTestTest
{
    /**
     * A fixed start in epoch milliseconds keeps every expected count exact.
     */
    private static final long START = 1500000000000L;
    private static final long MINUTE = 60 * 1000L;

    private static LoadTestPart part(LoadTestPartType type, int minutes, int maxUsers)
    {
        LoadTestPart part = new LoadTestPart();
        part.setType(type);
        part.setDuration(minutes);
        part.setMaxUsers(maxUsers);
        return part;
    }

    /** ramp 0 to 100 over 10 minutes, hold 100 for 10 minutes, ramp 100 to 200 over 10 minutes */
    private static LoadTest rampHoldRamp()
    {
        LoadTest test = new LoadTest();
        test.setStart(new Date(START));
        test.addPart(part(LoadTestPartType.RAMP, 10, 100));
        test.addPart(part(LoadTestPartType.CONSTANT, 10, 100));
        test.addPart(part(LoadTestPartType.RAMP, 10, 200));
        return test;
    }

    private static Date at(double minutes)
    {
        // Fractional minutes are truncated to whole milliseconds: 2.5 gives START + 150000.
        return new Date(START + (long) (minutes * MINUTE));
    }

    @Test
    public void activeUsersFollowARampThenAConstantPart()
    {
        LoadTest test = rampHoldRamp();
        // At 2.5 of 10 minutes into a 0-to-100 ramp there are 25 users.
        assertEquals(25, test.activeTotalUsersAtTime(at(2.5)));
        assertEquals(100, test.activeTotalUsersAtTime(at(15)));
    }

    @Test
    public void aLaterRampClimbsFromThePreviousMaximumAndTheEdgesAreZero()
    {
        LoadTest test = rampHoldRamp();
        // Halfway through the last ramp: 100 + (200 - 100) / 2 = 125.
        assertEquals(125, test.activeTotalUsersAtTime(at(22.5)));
        // the end of a part belongs to it
        assertEquals(100, test.activeTotalUsersAtTime(at(10)));
        // Before the start and after the 30 minute total there are no users.
        assertEquals(0, test.activeTotalUsersAtTime(at(-1)));
        assertEquals(0, test.activeTotalUsersAtTime(at(30.5)));
    }
}
