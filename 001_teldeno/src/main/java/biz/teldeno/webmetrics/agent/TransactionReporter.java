package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LoadTestSettingsImpl;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.MonitoringUnitCounter;
import biz.teldeno.webmetrics.agent.api.TransactionImpl;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;

/**
 * Collects results for one transaction; getLog returns the text that HarWriter embeds in the HAR
 * log.
 */
public interface TransactionReporter {
	void init(GlobalTestContext context);
	void startTx();
	void recordTx(TransactionImpl tx, LogBuffer logBuffer, MonitoringUnitCounter pageLoad, boolean bGetRequestStats,int timeout, int elapsed, boolean saveHtmlFiles, LoadTestSettingsImpl loadSettings);
	String getLog();

	/**
	 * Starts recording the screen of the control's display for the report.
	 */
	void startScreenVideo(WebmetricsControl control);

	/**
	 * Called once after the last transaction, to write out what was recorded.
	 */
	void finish();
}
