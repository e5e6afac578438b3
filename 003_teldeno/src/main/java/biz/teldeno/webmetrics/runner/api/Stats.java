/*
 * Serializable, mutable holder for aggregated run results: success and failure counts, run count,
 * elapsed-time bounds with total and average, last run dates, an optional start/end window with
 * usage, nested per-type Stats, and free-form key-value extras. No setter derives one field from
 * another. Callers set each count, total and average on their own, and nothing here keeps them
 * consistent.
 */
package biz.teldeno.webmetrics.runner.api;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Stats implements Serializable {
    private long successes;
    private long failures;
    private long runCount;
    
    private long minElapsedTime;
    private long maxElapsedTime;
    
    private long totalElapsedTime;
    /**
     * Stored on its own, since nothing in this class divides totalElapsedTime by runCount.
     */
    private long averageElapsedTime;

    private Date lastJobRun;
    private Date lastSuccessfulJobRun;

    /**
     * Nested Stats keyed by type string, so the same class recurses for per-type breakdowns; it
     * stays null unless set.
     */
    private Map<String, Stats> statsByType;

    private Date startTime;
    private Date endTime;
    private float usage;
    
    /**
     * Created lazily by put, so it stays null until the first put.
     */
    private Map<String, Object> keyValuePairs;

    public long getSuccesses() {
        return successes;
    }

    public void setSuccesses(long successes) {
        this.successes = successes;
    }

    public long getFailures() {
        return failures;
    }

    public void setFailures(long failures) {
        this.failures = failures;
    }

    public long getRunCount() {
        return runCount;
    }

    public void setRunCount(long runCount) {
        this.runCount = runCount;
    }

    public long getMinElapsedTime() {
        return minElapsedTime;
    }

    public void setMinElapsedTime(long minElapsedTime) {
        this.minElapsedTime = minElapsedTime;
    }

    public long getMaxElapsedTime() {
        return maxElapsedTime;
    }

    public void setMaxElapsedTime(long maxElapsedTime) {
        this.maxElapsedTime = maxElapsedTime;
    }

    public long getTotalElapsedTime() {
        return totalElapsedTime;
    }

    public void setTotalElapsedTime(long totalElapsedTime) {
        this.totalElapsedTime = totalElapsedTime;
    }

    public Date getLastJobRun() {
        return lastJobRun;
    }

    public void setLastJobRun(Date lastJobRun) {
        this.lastJobRun = lastJobRun;
    }

    public Map<String, Stats> getStatsByType() {
        return statsByType;
    }

    public void setStatsByType(Map<String, Stats> statsByType) {
        this.statsByType = statsByType;
    }

    public long getAverageElapsedTime() {
        return averageElapsedTime;
    }

    public void setAverageElapsedTime(long averageElapsedTime) {
        this.averageElapsedTime = averageElapsedTime;
    }

    /**
     * Returns the live map itself, so changes made through it affect this object; before any put
     * it returns null.
     */
    public Map<String, Object> getKeyValuePairs() {
        return keyValuePairs;
    }

    /**
     * Allocates a HashMap on first use. A repeated key overwrites the earlier value, and HashMap
     * accepts null keys and values.
     */
    public void put(String key, Object value) {
        if (keyValuePairs == null) {
            keyValuePairs = new HashMap<String, Object>();
        }

        keyValuePairs.put(key, value);
    }

    /**
     * Returns null in three cases that callers cannot tell apart: nothing was ever stored, the key
     * is absent, or the key maps to null.
     */
    public Object get(String key) {
        if (keyValuePairs == null) {
            return null;
        }

        return keyValuePairs.get(key);
    }

    public Date getLastSuccessfulJobRun() {
        return lastSuccessfulJobRun;
    }

    public void setLastSuccessfulJobRun(Date lastSuccessfulJobRun) {
        this.lastSuccessfulJobRun = lastSuccessfulJobRun;
    }

	public void setStartTime(Date date) {
		this.startTime = date;		
	}
	
	public Date getStartTime() { return startTime; }


	public void setUsage(float usage) {
		this.usage = usage;
	}
	
	public float getUsage() { return usage; } 

	public Date getEndTime() { return endTime; }
	
	public void setEndTime(Date date) { this.endTime = date; }
}
