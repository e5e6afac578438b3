/*
 * Manages the subscriptions of one connection. subscribe resolves the category to a DataSource
 * class, creates an instance and stores the subscription by id. enqueueWork submits one WorkUnit
 * per subscriber to the WorkManager. sendData sends a subscriber's response to the Remote when its
 * frequency allows, and deregisters this manager from ActionManagerHolder once the connection is
 * closed.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.SubscriberData;
import biz.teldeno.webmetrics.core.websocket.WebSocketException;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ActionManager {
	/**
	 * ActionManagerHolder.deregister removes managers by this id.
	 */
	String uniqueId = UUID.randomUUID().toString();
	/**
	 * A concurrent map, so subscribe and unsubscribe can run while enqueueWork iterates the keys.
	 */
	Map<String, SubscriberData> subscriberDataMap = new ConcurrentHashMap<String, SubscriberData>();
	Remote remote;

	public ActionManager(final Remote remote) {
		this.remote = remote;
	}

	public void subscribe(final SubscriberData subscriberData)
			throws WebSocketException {
		// The data source is built first, so a failing createDataSource leaves no entry behind.
		createDataSource(subscriberData);
		subscriberDataMap.put(subscriberData.getSubscriberId(), subscriberData);
	}

	public void unsubscribe(final String subscribeId) throws WebSocketException {
		subscriberDataMap.remove(subscribeId);
	}

	/**
	 * Sends the subscriber's current response right away, without the frequency check that
	 * sendData applies.
	 */
	public void getupdate(final String subscribeId) throws WebSocketException {
		final SubscriberData subscriberData = subscriberDataMap
				.get(subscribeId);
		final DataSource mp = subscriberData.getDataSource();
		final JSONObject result = mp.generateResponse();

		remote.sendStringByFuture(result.toString());
	}

	public DataSource getDataSource(final String subscriberId) {
		final DataSource mp = subscriberDataMap.get(subscriberId)
				.getDataSource();
		return mp;
	}

	public void enqueueWork() {
		final Iterator<String> keys = subscriberDataMap.keySet().iterator();
		while (keys.hasNext()) {
			final String subscriberId = keys.next();
			final WorkUnit workUnit = new WorkUnit(this, subscriberId);
			WorkManager.getInstance().submitWork(workUnit);
		}
	}

	/**
	 * Returns false without sending when the interval has not yet elapsed or the connection is
	 * closed; the response is generated before the closed check. Only the sending path resets the
	 * last processed time, so with frequency 5000 a subscriber is sent at most once per 5000 ms.
	 */
	public boolean sendData(final String subscriberId) {
		final SubscriberData subscriberData = subscriberDataMap
				.get(subscriberId);
		if (!subscriberData.shouldProcess()) {
			return false;
		}
		final DataSource mp = subscriberData.getDataSource();
		final JSONObject json = mp.generateResponse();
		if (remote.isClosed()) {
			ActionManagerHolder.getInstance().deregister(this);
			return false;
		}
		remote.sendStringByFuture(json.toString());

		subscriberData.setLastProcessedTime(System.currentTimeMillis());
		return true;
	}

	/**
	 * Looks up the category in DataSourceMapper, creates the class through its no-argument
	 * constructor and links the data source and the subscription both ways. An unknown category or
	 * a failed instantiation throws WebSocketException.
	 */
	private void createDataSource(final SubscriberData subscriberData) throws WebSocketException {
		final Class<? extends DataSource> clazz = DataSourceMapper.getInstance()
				.getDataSourceClass(subscriberData.getCategory());
		if (clazz == null) {
			throw new WebSocketException("Category "
					+ subscriberData.getCategory()
					+ " does not have a prescribed DataSource class");
		}
		DataSource mp = null;
		try {
			mp = clazz.newInstance();
			mp.setSubscriberData(subscriberData);
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new WebSocketException("Unable to create instance for class:" + clazz.getCanonicalName());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new WebSocketException("Unable to create instance for class:" + clazz.getCanonicalName());
		}
		
		subscriberData.setDataSource(mp);
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
