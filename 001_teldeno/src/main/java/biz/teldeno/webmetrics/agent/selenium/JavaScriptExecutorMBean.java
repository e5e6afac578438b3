/*
 * Exposes only getters for a script executor's state: browser, display, timeout settings, run
 * count, user state and last error.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.api.UserState;

public interface JavaScriptExecutorMBean
{
	String getDefaultBrowser();
	int getDisplay();
	boolean isRbu();
	TimeoutType getTimeoutType();
	int getStopFailSafe();
	boolean isFinished();
	UserState getUserState();
	long getLastScriptStart();
	long getScriptTimeout();
	int getRunCount();
	boolean isTerminateOnError();
	String getLastError();
}
