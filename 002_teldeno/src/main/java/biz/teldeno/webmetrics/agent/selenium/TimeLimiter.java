/*
 * Runs a background thread, started in the constructor, that once a second returns if the executor
 * reports it has stopped, and otherwise calls its checkTimeout. The loop also ends after stop() is
 * called. An exception from either check is logged and the loop carries on.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.ThreadUtils;

import java.util.concurrent.TimeUnit;

/**
 * Time limiter that is able to stop the JavaScript after a given script timeout or step timeout in Selenium
 * 
 *
 */
public class TimeLimiter implements Runnable {
	private static Log LOG = new Log(TimeLimiter.class);
	private JavaScriptExecutor executor;
	private boolean started = false;

	public TimeLimiter(JavaScriptExecutor executor) {
		this.executor = executor;
		started = true;
		new Thread(this, "Time Limiter Thread").start();
	}

	public void start()
	{
	}

	public void stop() {
		started = false;
	}

	@Override
	public void run() {
		while (started) {
			try {
				if (executor.isStopped()) {
					return;
				}
			} catch (Exception ex) {
				LOG.severe("Could not check if the script executor is stopped!", ex);
			}

			try {
				executor.checkTimeout();
			} catch (Throwable t) {
				LOG.warn("Could not check timeout", t);
			}

			ThreadUtils.sleep(TimeUnit.SECONDS, 1);
		}
	}
}
