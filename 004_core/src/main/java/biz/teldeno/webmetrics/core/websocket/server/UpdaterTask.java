/*
 * Timer task that runs one update round across all registered managers and logs each run. Any
 * exception is swallowed, so java.util.Timer keeps its thread and goes on scheduling.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.WSLogger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpdaterTask extends TimerTask {

	public UpdaterTask(Timer t) {
		WSLogger.log("UpdaterTask create():" + new Date());
	}

	public void run() {
		try {
			final ActionManagerHolder actionManagerHolder = ActionManagerHolder.getInstance();
			actionManagerHolder.sendToAllPeers();
			
			WSLogger.log("UpdaterTask run():" + new Date());
		} catch (Throwable t) {
		}
	}

}
