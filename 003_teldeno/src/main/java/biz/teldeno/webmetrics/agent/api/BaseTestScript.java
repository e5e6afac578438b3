/*
 * Serializable abstract base whose subclasses supply a script's external and account ids, name,
 * and per-script max-bps and max-total-time overrides.
 */
package biz.teldeno.webmetrics.agent.api;

import java.io.Serializable;

public abstract class BaseTestScript implements Serializable {

	public abstract String getExternalId();
	
	public abstract String getAccountId();
	
	public abstract String getName();
	
	public abstract int getMaxBpsOverride();

	public abstract long getMaxTotalTimeOverride();
}
