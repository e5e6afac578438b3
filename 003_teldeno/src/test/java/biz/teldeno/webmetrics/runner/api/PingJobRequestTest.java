package biz.teldeno.webmetrics.runner.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PingJobRequestTest
{
    @Test
    public void aPingJobReadsBackFromItsOwnJson() throws Exception
    {
        PingJobRequest job = new PingJobRequest("{\"id\":\"1\",\"job_type\":\"ping\",\"service_id\":\"s1\",\"host\":\"example.com\",\"timeout\":3000}");
        PingJobRequest copy = new PingJobRequest(job.toJson().toString());
        assertEquals("example.com", copy.getHost());
        assertEquals(3000, copy.getTimeout());
    }
}
