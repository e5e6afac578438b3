/*
 * Logging helpers that report JVM memory figures from Runtime and the MemoryMXBean, log
 * elapsed-time lines, walk an exception's chain of causes, and copy an input stream into the log.
 * The memory log methods write at warning level, while timings and stream content go out at info.
 */
package biz.teldeno.webmetrics.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.ServletException;

public class LogUtil {

    static final Log LOG = new Log ();


    private LogUtil () {
    }


    public static void logMemoryUsage() {
        LOG.warn(memoryUsageStr());
    }


    public static void logHeapMemoryUsage() {
        LOG.warn(heapMemoryUsageString());
    }


    public static void logNonHeapMemoryUsage() {
        LOG.warn(nonHeapMemoryUsageString());
    }

    /**
     * Times are epoch milliseconds; e.g. 5,400,000 ms apart logs 5400.0 seconds plus (90.0
     * minutes), since the minutes note appears only from one hour upward.
     */
    public static void logTimings(String opid, long startTime, long endTime) {
        long elapsedTime = endTime - startTime;
        LOG.info((opid != null ? opid : "TIMING") +
                " : " + elapsedTime/1000.0 + " seconds " +
                (elapsedTime >= (1000*60*60) ? ("(" + elapsedTime/(1000.0*60.0) + " minutes)") : "") +
                " [" + elapsedTime + " ms " +  ", START = " + new Date(startTime).toString() +  " (" + startTime + ")" + ", END = " + new Date(endTime).toString() +  " (" + endTime + ")"+ "]");
    }

    /**
     * Logs t with its stack trace, then recurses into the linked throwable chosen by type: a
     * servlet root cause, a SQL next-exception, or the ordinary cause. A null argument logs a
     * single notice instead.
     */
    public static void log(Throwable t) {

        if(t != null) {
            LOG.severe(t.getMessage(),t);

            if(t instanceof ServletException) {
                Throwable cause = ((ServletException) t).getRootCause();
                if(cause != null) {
                    LOG.severe("Root cause:");
                    log(cause);
                }
            } else if(t instanceof SQLException) {
                // For SQLException only getNextException is followed, so its getCause is not
                // logged here.
                Throwable cause = ((SQLException) t).getNextException();
                if(cause != null) {
                    LOG.severe("Next exception:");
                    log(cause);
                }

            } else {
                Throwable cause = t.getCause();
                if(cause != null) {
                    LOG.severe("Cause:");
                    log(cause);
                }
            }

        } else {

            LOG.severe("log() StackTrace - passed null exception");

        }

    }

    /**
     * Logs the stream in chunks of up to 8192 bytes, one info line per read, decoded with the
     * platform charset. A read failure ends the loop, and the stream is left open for the caller.
     */
    public static void log(InputStream in) {
        byte[] buf = new byte[8192];
        int read = -1;
        try {
            read = in.read(buf);
        } catch (IOException ioEx) {
            LOG.severe("reading inputstream: " + ioEx.getMessage());
        }
        while (read != -1) {
            LOG.info(new String(buf, 0, read));
            try {
                read = in.read(buf);
            } catch (IOException ioEx) {
                LOG.info("reading inputstream: " + ioEx.getMessage());
                read = -1;
            }
        }
    }


    public static String memoryUsageStr() {
        long mem = 0;
        long free = 0;

        try {
            Runtime rt = Runtime.getRuntime();

            mem = rt.totalMemory();
            free = rt.freeMemory();
        } catch (Throwable t){ }

        // Reports total and free heap from Runtime in KiB, e.g. 268435456 total bytes shows as
        // 262144K; any failure leaves both at zero and yields NO MEMORY.
        return (mem > 0 ? "Memory: " + mem/1024 +  "K (" + free/1024 + "k free)" : "NO MEMORY");
    }


    public static long getTotalMemory () {
        long ret = 0;

        try {
            ret = Runtime.getRuntime().totalMemory();
        } catch (Throwable t){ }

        return ret;
    }


    public static long getFreeMemory () {
        long ret = 0;

        try {
            ret = Runtime.getRuntime().freeMemory();
        } catch (Throwable t){ }

        return ret;
    }


    /**
     * Used is total minus free, so it counts only what is in use within the heap currently
     * allocated; returns 0 on failure.
     */
    public static long getUsedMemory () {
        long ret = 0;

        try {
            Runtime rt = Runtime.getRuntime();
            ret = rt.totalMemory() - rt.freeMemory();
        } catch (Throwable t){ }

        return ret;
    }


    public static String heapMemoryUsageString () {
        return heapMemoryUsageString(ManagementFactory.getMemoryMXBean());
    }


    public static String heapMemoryUsageString (MemoryMXBean memoryMXBean) {
        assert memoryMXBean != null;

        // Each figure is read from its own getHeapMemoryUsage snapshot, and Max prints -1 when the
        // limit is undefined.
        String s = "[Heap]" + " Init: " + memoryMXBean.getHeapMemoryUsage().getInit() + " Committed: " + memoryMXBean.getHeapMemoryUsage().getCommitted() + " Max: "+ memoryMXBean.getHeapMemoryUsage().getMax()+ " Used: "+ memoryMXBean.getHeapMemoryUsage().getUsed();

        return s;
    }


    public static String nonHeapMemoryUsageString () {
        return nonHeapMemoryUsageString(ManagementFactory.getMemoryMXBean());
    }


    public static String nonHeapMemoryUsageString (MemoryMXBean memoryMXBean) {
        assert memoryMXBean != null;

        String s = "[NonHeap]" + " Init: " + memoryMXBean.getNonHeapMemoryUsage().getInit() + " Committed: " + memoryMXBean.getNonHeapMemoryUsage().getCommitted() + " Max: "+ memoryMXBean.getNonHeapMemoryUsage().getMax()+ " Used: "+ memoryMXBean.getNonHeapMemoryUsage().getUsed();

        return s;
    }



}
