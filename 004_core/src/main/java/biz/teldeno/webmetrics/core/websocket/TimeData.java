package biz.teldeno.webmetrics.core.websocket;

/**
 * One point of a time series: the epoch time (x) and the metric value (y).
 */
public class TimeData {
	private final long epoch;
	/**
	 * Any Number subtype is accepted; the constructor does not reject null.
	 */
	private final Number value;

	public TimeData(final long epoch, final Number value) {
		this.epoch = epoch;
		this.value = value;
	}

	public long getEpoch() {
		return epoch;
	}

	public Number getValue() {
		return value;
	}
}
