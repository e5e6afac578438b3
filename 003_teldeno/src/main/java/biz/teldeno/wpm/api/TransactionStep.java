/*
 * Records one step of a transaction: times, bytes, paused and active milliseconds and keyed
 * entries as Transaction does, plus its TransactionStepObject list with first and last accessors,
 * a millisecond timeout, and download checks by text or regex that can throw.
 */
package biz.teldeno.wpm.api;

import java.util.Date;
import java.util.List;

public interface TransactionStep {

    public String put(String key,String value);

    public Date getStart();

    public Date getEnd();

    public long getBytes();

    public void setBytes(long bytes);

    public long getTimePaused();

    public void setTimePaused(long timePausedMs);

    public long getTimeActive();

    public TransactionStepObject getFirstObject();

    public TransactionStepObject getLastObject();

    public List<TransactionStepObject> getObjects();

    public void setStepTimeout(long timeoutMS);

    public long getStepTimeout();

    public void setTimeActive(long timeActiveMs);

    public void verifyItemDownload(String verificationText) throws Exception;

    public void verifyItemDownloadRegex(String verificationRegex) throws Exception;

}
