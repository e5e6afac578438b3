package biz.teldeno.webmetrics.agent.api;

import com.thoughtworks.selenium.CommandProcessor;

/**
 * A Selenium command processor whose resources can be released while a command hangs, with the
 * command speed (delay in ms) and timeout (ms) that the Selenium API sets.
 */
public interface CleanableCommandProcessor extends CommandProcessor {

	/**
	 * May be called from another thread while a command is still running.
	 */
	void cleanup();

	void setSpeed(long speed);

	long getSpeed();

	void setTimeout(long timeout);

	long getTimeout();
}
