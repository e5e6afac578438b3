/*
 * Holds one subscription's state: its category, subscriber id, frequency, serving data source and
 * last send time. shouldProcess lets the sender throttle output by comparing the elapsed time
 * against the frequency.
 */
package biz.teldeno.webmetrics.core.websocket;

import biz.teldeno.webmetrics.core.websocket.server.DataSource;

public class SubscriberData {
	String category;
	String subscriberId;
	int frequency;
	long lastProcessedTime;
	DataSource dataSource;

	public String getCategory() {
		return category;
	}

	public void setCategory(final String categoryName) {
		category = categoryName;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(final String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(final int frequency) {
		this.frequency = frequency;
	}

	public long getLastProcessedTime() {
		return lastProcessedTime;
	}

	public void setLastProcessedTime(final long start) {
		this.lastProcessedTime = start;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Computes the milliseconds since lastProcessedTime and returns true once that reaches
	 * frequency. For example, with frequency 5000 and a last send 3000 ms ago it returns false.
	 * While lastProcessedTime is still 0, the first check passes.
	 */
	public boolean shouldProcess() {
		final long now = System.currentTimeMillis();
		final long delta = now - lastProcessedTime;
		return (delta >= frequency);
	}
}
