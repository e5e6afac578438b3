package biz.teldeno.webmetrics.agent.api;

import java.util.Date;

/**
 * Something that sends requests over the network and can tell whether any are in flight and when
 * the last activity was.
 */
public interface NetworkEnabled {

	boolean isNetworkActive();

	Date getLastNetworkActivity();

	/**
	 * Records the time of the latest network activity.
	 */
	Date setLastNetworkActivity(Date lastActivity);
}
