package biz.teldeno.webmetrics.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadUtilsTest
{
    @Test
    public void waitForGivesUpAfterTheTimeoutAndSucceedsOnceTheConditionHolds()
    {
        long start = System.currentTimeMillis();
        // This condition never holds, so waitFor must return false once the 300 ms timeout passes,
        // checking every 20 ms.
        boolean met = ThreadUtils.waitFor(new ThreadUtils.WaitCondition()
        {
            public boolean checkCondition(long elapsedTimeInMs)
            {
                return false;
            }
        }, TimeUnit.MILLISECONDS, 300, TimeUnit.MILLISECONDS, 20);
        long took = System.currentTimeMillis() - start;
        assertFalse(met);
        // The 2000 ms ceiling leaves room for scheduler delay while still catching a wait that
        // ignores the timeout.
        assertTrue("waited " + took + " ms", took >= 300 && took < 2000);

        // This one holds after 100 ms, well inside the 5 second timeout.
        assertTrue(ThreadUtils.waitFor(new ThreadUtils.WaitCondition()
        {
            public boolean checkCondition(long elapsedTimeInMs)
            {
                return elapsedTimeInMs >= 100;
            }
        }, TimeUnit.SECONDS, 5, TimeUnit.MILLISECONDS, 20));
    }
}
