/*
 * Holds run statistics for one script step: the step number, how many runs were counted, their
 * average time and how many failed. A second record for the same step can be folded in, so counts
 * add up and the average stays weighted by how many runs each side covered.
 */
package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

public class SliceScriptStep implements Serializable {
  private int step;
  private int totalStepsRan;
  private double avgStepTime;
  private int failureCount;
  
  public SliceScriptStep() {
    super();
  }
  
  public SliceScriptStep(int step, int totalStepsRan, double avgStepTime, int failureCount) {
    this.step = step;
    this.totalStepsRan = totalStepsRan;
    this.avgStepTime = avgStepTime;
    this.failureCount = failureCount;
  }

  public int getStep() {
    return step;
  }

  public void setStep(int step) {
    this.step = step;
  }

  public int getTotalStepsRan() {
    return totalStepsRan;
  }

  public void setTotalStepsRan(int totalStepsRan) {
    this.totalStepsRan = totalStepsRan;
  }

  public double getAvgStepTime() {
    return avgStepTime;
  }

  public void setAvgStepTime(double avgStepTime) {
    this.avgStepTime = avgStepTime;
  }

  public int getFailureCount() {
    return failureCount;
  }

  public void setFailureCount(int failureCount) {
    this.failureCount = failureCount;
  }
  
  /**
   * The average is a weighted mean, so it must be computed before totalStepsRan grows. For
   * example, 3 runs at 2.0 merged with 1 run at 6.0 gives (6+6)/4 = 3.0 over 4 runs. If both
   * counts are zero, the division is 0.0/0 and the result is NaN.
   */
  public void merge(SliceScriptStep s) {
    avgStepTime = ((avgStepTime * totalStepsRan) + (s.avgStepTime * s.totalStepsRan)) / (totalStepsRan + s.totalStepsRan);
    totalStepsRan += s.totalStepsRan;
    failureCount += s.failureCount;
  }

}
