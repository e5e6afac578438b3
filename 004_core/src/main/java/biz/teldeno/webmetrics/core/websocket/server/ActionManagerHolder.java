/*
 * Keeps the process-wide list of live ActionManagers and drives each update round. register and
 * deregister only record requests in pending structures. sendToAllPeers, under the same lock,
 * applies the pending additions, drops the deregistered ids and then has every remaining manager
 * enqueue its work.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActionManagerHolder {
	private static final ActionManagerHolder INSTANCE = new ActionManagerHolder();

	List<ActionManager> actionManagerList = new ArrayList<ActionManager>();

	List<ActionManager> pendingAddActionManagerList = new ArrayList<ActionManager>();

	Set<String> removeIdSet = new HashSet<String>();  

	public static ActionManagerHolder getInstance() {
		return INSTANCE;
	}

	public synchronized void register(final ActionManager actionManager) {
		pendingAddActionManagerList.add(actionManager);
	}

	public synchronized void deregister(final ActionManager actionManager) {
		removeIdSet.add(actionManager.getUniqueId());
	}

	public synchronized void sendToAllPeers() {
		// Add pending action managers
		for (final ActionManager pendingActionManager: pendingAddActionManagerList) {
			actionManagerList.add(pendingActionManager);
		}
		pendingAddActionManagerList.clear();
		
		// Remove de-registered managers
		if (removeIdSet.size() > 0) {
			final List<ActionManager> actionManagerListNew = new ArrayList<ActionManager>();
			for (ActionManager actionManager : actionManagerList) {
				if (!removeIdSet.contains(actionManager.getUniqueId())) {
					actionManagerListNew.add(actionManager);
				}
			}
			actionManagerList = actionManagerListNew;
			removeIdSet.clear();
		}
		for (ActionManager actionManager : actionManagerList) {
			actionManager.enqueueWork();
		}
	}
}
