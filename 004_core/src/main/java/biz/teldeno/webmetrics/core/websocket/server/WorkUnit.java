/*
 * Task that sends data for one subscriber through its ActionManager, then reports completion to
 * the shared WorkManager.
 */
package biz.teldeno.webmetrics.core.websocket.server;

public class WorkUnit implements Runnable {

    ActionManager actionManager;
    String subscriberId;

    public WorkUnit(ActionManager actionManager, String subscriberId) {
        this.actionManager = actionManager;
        this.subscriberId = subscriberId;
    }

    @Override
    public void run() {
        actionManager.sendData(subscriberId);
        // Reported only after sendData returns.
        WorkManager.getInstance().reportWorkUnitCompleted();
    }
}
