package biz.teldeno.webmetrics.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class LockingChainingWriterTest
{
    @Test
    public void blocksWrittenUnderTheLockDoNotInterleave() throws Exception
    {
        StringWriter out = new StringWriter();
        final LockingChainingWriter writer = new LockingChainingWriter(out);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++)
        {
            final String name = "T" + t;
            threads[t] = new Thread(new Runnable()
            {
                public void run()
                {
                    for (int block = 0; block < 50; block++)
                    {
                        // The lock is held across several appends, and the yield invites another
                        // thread in between, so only the lock keeps each block whole.
                        writer.lock();
                        try
                        {
                            writer.append("[").append(name);
                            Thread.yield();
                            // The casts pick the long and Object overloads of append.
                            writer.append(":").append((long) block).append((Object) "]\n");
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }
                        finally
                        {
                            writer.unlock();
                        }
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
        {
            thread.join();
        }
        String[] lines = out.toString().split("\n");
        // 4 threads writing 50 blocks each give 200 lines.
        assertEquals(200, lines.length);
        for (String line : lines)
        {
            // A line written by two threads at once would break this pattern.
            assertTrue(line, line.matches("\\[T\\d:\\d+\\]"));
        }
    }
}
