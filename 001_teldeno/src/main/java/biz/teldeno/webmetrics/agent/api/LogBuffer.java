package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collects the lines a script writes with test.log(), for the transaction's report.
 */
public class LogBuffer {
	private static final Log LOG = new Log(LogBuffer.class);

	private final StringBuilder buffer = new StringBuilder();
	private final boolean enabled;
	private final boolean timestamps;
	private final boolean echo;

	/**
	 * @param enabled keep the lines (a disabled buffer stays empty)
	 * @param timestamps start every line with the time it was logged
	 * @param echo also write every line to the agent's own log
	 */
	public LogBuffer(boolean enabled, boolean timestamps, boolean echo) {
		this.enabled = enabled;
		this.timestamps = timestamps;
		this.echo = echo;
	}

	public synchronized void log(String text) {
		// Echo does not depend on enabled: a disabled buffer still echoes.
		if (echo) {
			LOG.info("Script log: %s", text);
		}
		if (enabled) {
			if (timestamps) {
				// Example line: "14:03:07.250 step done". A fresh format every time, as
				// SimpleDateFormat keeps state while formatting.
				buffer.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ');
			}
			buffer.append(text).append('\n');
		}
	}

	public StringBuilder getBuffer() {
		// The live builder, not a copy.
		return buffer;
	}

	@Override
	public synchronized String toString() {
		return buffer.toString();
	}
}
