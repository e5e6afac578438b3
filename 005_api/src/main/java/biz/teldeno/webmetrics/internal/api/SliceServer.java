/*
 * Carries one host's cpu, memory and io readings, and combines a second reading by averaging each
 * field.
 */
package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

public class SliceServer implements Serializable {
  private String host;
  private float cpu;
  private float memory;
  private float io;
  
  public SliceServer() {
  }
  
  public SliceServer(String host, float cpu, float memory, float io) {
    this.host = host;
    this.cpu = cpu;
    this.memory = memory;
    this.io = io;
  }
  
  public void compute() {
    
  }
  
  /**
   * This is a plain midpoint, not a weighted one: cpu 40 merged with 60 gives 50, and a later
   * merge with 80 gives 65. Each newer reading therefore counts as much as all earlier ones
   * together, and the host is left unchanged.
   */
  public void merge(SliceServer s) {
    cpu = (cpu + s.getCpu()) / 2;
    memory = (memory + s.getMemory()) / 2;
    io = (io + s.getIo()) / 2;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public float getCpu() {
    return cpu;
  }

  public void setCpu(float cpu) {
    this.cpu = cpu;
  }

  public float getMemory() {
    return memory;
  }

  public void setMemory(float memory) {
    this.memory = memory;
  }

  public float getIo() {
    return io;
  }

  public void setIo(float io) {
    this.io = io;
  }

}
