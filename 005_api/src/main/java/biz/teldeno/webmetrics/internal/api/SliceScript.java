package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A slice of data constrained to a given script. Each SliceScript object holds a list of steps.
 * This object is serializable so it can be passed back to the cloud.
 */
public class SliceScript implements Serializable {

    private String loadTestScriptId;
    private long bytes;
    private double avgTxTime;
    private int totalTxsRan;
    private int totalTxsFailed;
    private List<SliceScriptStep> steps;
    
    /**
     * Leaves steps null; addStep creates the list lazily, but compute needs it.
     */
    public SliceScript() {
        
    }
    
    public SliceScript(long bytes, double avgTxTime, int totalTxsRan, int totalTxsFailed) {
        this.bytes = bytes;
        this.avgTxTime = avgTxTime;
        this.totalTxsRan = totalTxsRan;
        this.totalTxsFailed = totalTxsFailed;
        this.steps = new ArrayList<SliceScriptStep>();
    }
        
    public String getLoadTestScriptId() {
        return loadTestScriptId;
    }

    public void setLoadTestScriptId(String loadTestScriptId) {
        this.loadTestScriptId = loadTestScriptId;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public double getAvgTxTime() {
        return avgTxTime;
    }

    public void setAvgTxTime(double avgTxTime) {
        this.avgTxTime = avgTxTime;
    }

    public int getTotalTxsRan() {
        return totalTxsRan;
    }

    public void setTotalTxsRan(int totalTxsRan) {
        this.totalTxsRan = totalTxsRan;
    }

    public int getTotalTxsFailed() {
        return totalTxsFailed;
    }

    public void setTotalTxsFailed(int totalTxsFailed) {
        this.totalTxsFailed = totalTxsFailed;
    }

    public List<SliceScriptStep> getSteps() {
        return steps;
    }

    public void setSteps(List<SliceScriptStep> steps) {
        this.steps = steps;
    }
    
    public void addStep(SliceScriptStep step) {
        if(this.steps == null) {
            steps = new ArrayList<SliceScriptStep>();
        }
        
        this.steps.add(step);
    }

    /**
     * Only the failure count is rebuilt from the steps; runs, bytes and average time are left as
     * they are.
     */
    public void compute() {
        totalTxsFailed = 0;
        for(SliceScriptStep step : steps) {
            totalTxsFailed += step.getFailureCount();
        }
                
    }

    public void merge(SliceScript script) {
        // Weighted by runs: 2 runs at 100 and 1 run at 400 gives 200. If both have zero runs, the
        // result is NaN.
        avgTxTime = ((avgTxTime * totalTxsRan) + (script.avgTxTime * script.totalTxsRan)) / (totalTxsRan + script.totalTxsRan);
        bytes += script.bytes;
        totalTxsRan += script.totalTxsRan;
        totalTxsFailed += script.totalTxsFailed;

        List<SliceScriptStep> newStepsToAdd = new ArrayList<SliceScriptStep>();
        for(SliceScriptStep step : script.getSteps() == null ? new ArrayList<SliceScriptStep>() : script.getSteps()) {
            // Steps are matched by step number; matched steps merge and new ones are appended.
            SliceScriptStep sourceStep = findStep(step.getStep());
            if(sourceStep != null) {
                sourceStep.merge(step);
            } else {
                // this must be added AFTER the foreach loop or we will throw a ConcurrentModificationException
                newStepsToAdd.add(step);
            }
        }
        
        for(SliceScriptStep step : newStepsToAdd) {
            addStep(step);
        }
    }

    public SliceScriptStep findStep(int stepNum) {
        if(steps == null) { return null; }
        for(SliceScriptStep step : steps) {
            if(step.getStep() == stepNum) { return step; }
        }
        return null;
    }
    
    
}
