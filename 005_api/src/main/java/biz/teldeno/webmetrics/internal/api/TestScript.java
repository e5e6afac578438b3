/*
 * Describes a test script by external id, account id and name, and exposes the external id by
 * overriding getExternalId from BaseTestScript. Optional per-script overrides for max bps and max
 * total time can also be set.
 */
package biz.teldeno.webmetrics.internal.api;

import biz.teldeno.webmetrics.agent.api.BaseTestScript;

import java.io.Serializable;

public class TestScript extends BaseTestScript implements Serializable {
  private String externalId;
  /**
   * Stored as a String. The long constructor and setAccountId convert with String.valueOf, so 42
   * becomes "42".
   */
  private String accountId;
  private String name;
  /**
   * Both overrides stay 0 until their setter is called, because no constructor assigns them.
   */
  private int maxBpsOverride;
  private long maxTotalTimeOverride;

  public TestScript(String externalId, long accountId, String name) {
		this.externalId = externalId;
		this.accountId = String.valueOf(accountId);
		this.name = name;
	}

  public TestScript(String externalId, String accountId, String name) {
    this.externalId = externalId;
    this.accountId = accountId;
    this.name = name;
  }
  
  @Override
  public String getExternalId() {
    return externalId;
  }


  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }
  

  public String getAccountId() {
    return accountId;
  }
  
  public void setAccountId(long accountId) {
    this.accountId = String.valueOf(accountId);
  }


  public String getName() {
    return name;
  }
  

  public void setName(String name) {
    this.name = name;
  }

  public void setMaxBpsOverride(int maxBpsOverride) {
    this.maxBpsOverride = maxBpsOverride;
  }

  public int getMaxBpsOverride() {
    return maxBpsOverride;
  }

  public long getMaxTotalTimeOverride() {
    return maxTotalTimeOverride;
  }

  public void setMaxTotalTimeOverride(long maxTotalTimeOverride) {
    this.maxTotalTimeOverride = maxTotalTimeOverride;
  }

}
