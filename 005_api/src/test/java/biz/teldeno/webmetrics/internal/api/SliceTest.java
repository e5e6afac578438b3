package biz.teldeno.webmetrics.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class SliceTest
{
    private static final long T0 = 1456835400000L;

    /**
     * Builds a transaction with two steps. Step 1 has one object carrying all the bytes and step 2
     * has none.
     */
    private static Transaction tx(String scriptId, boolean success, long bytes, long active, long step1, long step2) throws Exception
    {
        return new Transaction(new JSONObject("{\"scriptId\":\"" + scriptId + "\",\"success\":" + success
                + ",\"bytes\":" + bytes + ",\"timeActive\":" + active + ",\"steps\":["
                + "{\"step\":1,\"timeActive\":" + step1 + ",\"objects\":[{\"url\":\"http://127.0.0.1/\",\"statusCode\":200,\"bytes\":" + bytes + "}]},"
                + "{\"step\":2,\"timeActive\":" + step2 + ",\"objects\":[]}]}"));
    }

    @Test
    public void aSliceMergesTwoTransactionsOfOneScript() throws Exception
    {
        // A slice starts at the 10 second boundary below its time: 17450 ms falls in the bucket
        // starting at 10000.
        Slice slice = new Slice(new Date(T0 + 17450));
        assertEquals(new Date(T0 + 10000), slice.getTimeSlice());
        slice.merge(tx("ls1", true, 1000, 2000, 800, 1200));
        slice.merge(tx("ls1", false, 500, 1000, 500, 500));
        slice.compute();

        // Bytes add up: 1000 + 500.
        assertEquals(1500, slice.getBytes());
        assertEquals(2, slice.getTotalTxsRan());
        assertEquals(1, slice.getTotalTxsFailed());
        assertEquals(1, slice.getScripts().size());
        SliceScript script = slice.getScripts().get(0);
        // Average transaction time is (2000 + 1000) / 2.
        assertEquals(1500.0, script.getAvgTxTime(), 0.001);
        assertEquals(2, script.getTotalTxsRan());
        // only the last step of the failed transaction counts as failed
        assertEquals(650.0, script.findStep(1).getAvgStepTime(), 0.001);
        assertEquals(0, script.findStep(1).getFailureCount());
        // Step 2 averages (1200 + 500) / 2 = 850, and step 1 above averages (800 + 500) / 2 = 650.
        assertEquals(850.0, script.findStep(2).getAvgStepTime(), 0.001);
        assertEquals(1, script.findStep(2).getFailureCount());
    }

    @Test
    public void slicesOfOneTenSecondBucketMergeAndKeepTheirScriptsApart() throws Exception
    {
        // 11000 and 19999 share the bucket starting at 10000, while 20000 starts the next one.
        Slice first = new Slice(new Date(T0 + 11000));
        first.merge(tx("ls1", true, 1000, 2000, 800, 1200));
        Slice second = new Slice(new Date(T0 + 19999));
        second.merge(tx("ls2", true, 300, 600, 200, 400));
        Slice later = new Slice(new Date(T0 + 20000));
        later.merge(tx("ls1", true, 100, 100, 50, 50));

        SliceSet set = new SliceSet();
        // add returns the slice already held for a bucket and merges the new one into it.
        assertSame(first, set.add(first));
        assertSame(first, set.add(second));
        set.add(later);

        assertEquals(2, set.size());
        // first has absorbed second: 1000 + 300 bytes and two transactions, one per script.
        assertEquals(1300, first.getBytes());
        assertEquals(2, first.getTotalTxsRan());
        assertEquals(2, first.getScripts().size());
        assertEquals(300, first.findScript("ls2").getBytes());
        assertEquals(1000, first.findScript("ls1").getBytes());
    }
}
