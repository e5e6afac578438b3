/*
 * Records one scripted transaction: start and end times, byte count, success flag, paused and
 * active time in milliseconds, and string entries added by key through put.
 */
package biz.teldeno.wpm.api;

import java.util.Date;

public interface Transaction {

    public String put(String key,String value);

    public Date getStart();

    public Date getEnd();

    public long getBytes();

    public void setBytes(long bytes);

    public boolean isSuccess();

    public void setSuccess(boolean success);

    public long getTimePaused();

    public void setTimePaused(long timePausedMs);

    public long getTimeActive();

    public void setTimeActive(long timeActiveMs);
}
