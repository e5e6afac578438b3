/*
 * Thread-safe counters for transactions, objects, failures, failure screenshots and throughput.
 * Each is backed by an AtomicLong, so threads can add, increment or overwrite a value without
 * locking. Getters return the current value as a plain long.
 */
package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class Statistics implements Serializable {
  private AtomicLong transactions = new AtomicLong(0);
  private AtomicLong objects = new AtomicLong(0);
  private AtomicLong failures = new AtomicLong(0);
  private AtomicLong failureScreenshots = new AtomicLong(0);
  /**
   * Throughput has no adder, unlike transactions, objects and failures; it changes only through
   * setThroughput.
   */
  private AtomicLong throughput = new AtomicLong(0);

  public long getTransactions() {
    return transactions.get();
  }

  public void setTransactions(long transactions) {
    this.transactions.set(transactions);
  }

  public long getFailures() {
    return failures.get();
  }

  public void setFailures(long failures) {
    this.failures.set(failures);
  }

  public long getFailureScreenshots() {
    return failureScreenshots.get();
  }

  public void setFailureScreenshots(long failureScreenshots) {
    this.failureScreenshots.set(failureScreenshots);
  }

  public long getObjects() {
    return objects.get();
  }

  public long getThroughput() {
    return throughput.get();
  }

  public void setObjects(long objects) {
    this.objects.set(objects);
  }

  /**
   * The delta may be negative and is applied atomically. Set and add are separate atomic
   * operations, so a set replaces whatever adds landed before it.
   */
  public void addTransactions(long i) {
    transactions.addAndGet(i);
  }

  public void addObjects(long i) {
    objects.addAndGet(i);
  }

  public void addFailures(long i) {
    failures.addAndGet(i);
  }

  public void incrementFailures() {
    failures.incrementAndGet();
  }

  public void incrementFailureScreenshots() {
    failureScreenshots.incrementAndGet();
  }

  public void setThroughput(long i) {
    throughput.set(i);
  }

}
