/*
 * Serializable record of one run result, holding its type, elapsed time, success flag, run date
 * and optional name, with a setter for each.
 */
package biz.teldeno.webmetrics.runner.api;

import java.io.Serializable;
import java.util.Date;

public class StatsItem implements Serializable {
    private String type;
    private long elapsed;
    private boolean success;
    private Date runDate;
    private String name;

    /**
     * Keeps the given Date reference rather than a copy, so later changes to the caller's Date
     * show through getRunDate.
     */
    public StatsItem(String name, String type, long elapsed, boolean success,
            Date runDate) {
        super();
        this.name = name;
        this.type = type;
        this.elapsed = elapsed;
        this.success = success;
        this.runDate = runDate;
    }

    /**
     * Leaves name null, so callers of getName must allow for a missing name.
     */
    public StatsItem(String type, long elapsed, boolean success, Date runDate) {
        super();
        this.type = type;
        this.elapsed = elapsed;
        this.success = success;
        this.runDate = runDate;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public Date getRunDate() {
        return runDate;
    }

    public void setRunDate(Date runDate) {
        this.runDate = runDate;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
