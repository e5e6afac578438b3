/*
 * Data source whose responses echo the subscription's category and id, its own class name and a
 * random number, all marked as successful. Both generateResponse variants build the same object
 * and ignore the time argument. A JSONException while building returns the shared BAD_OUTPUT
 * object.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.WebSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultDataSource extends DataSource {

	public DefaultDataSource(final WebSocketRequest request) {
		super(request);
	}

	@Override
	public JSONObject generateResponse() {
		final JSONObject json = new JSONObject();
		try {
			json.put("status", STATUS_SUCCESS);
			// Needs setSubscriberData to have been called first; otherwise getSubscriberData is
			// null here.
			json.put("category", getSubscriberData().getCategory());
			json.put("subscriberId", getSubscriberData().getSubscriberId());
			json.put("processorClassName", this.getClass().getName());
			json.put("randomValue", Math.random());
		} catch (JSONException e) {
			e.printStackTrace();
			return BAD_OUTPUT;
		}
		return json;
	}

	@Override
	public JSONObject generateResponse(long lastUpdateTimeEpoch) {
		final JSONObject json = new JSONObject();
		try {
			json.put("status", STATUS_SUCCESS);
			json.put("category", getSubscriberData().getCategory());
			json.put("subscriberId", getSubscriberData().getSubscriberId());
			json.put("processorClassName", this.getClass().getName());
			json.put("randomValue", Math.random());
		} catch (JSONException e) {
			e.printStackTrace();
			return BAD_OUTPUT;
		}
		return json;
	}

}
