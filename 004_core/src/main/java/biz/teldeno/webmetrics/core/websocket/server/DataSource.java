/*
 * Base for the objects that produce each subscriber's JSON response. A subclass instance is tied
 * to one subscription through setSubscriberData, and generateResponse supplies the payload that
 * gets sent. BAD_OUTPUT is a shared fallback payload that carries an error message.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.SubscriberData;
import biz.teldeno.webmetrics.core.websocket.WebSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataSource {
	/**
	 * One instance is shared by every caller that returns it, so a change to it shows in all such
	 * responses.
	 */
	public final static JSONObject BAD_OUTPUT = new JSONObject();

	static {
		try {
			BAD_OUTPUT.put("error", "Unrecoverable Failure");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final String STATUS_SUCCESS = "Success";
	public static final String STATUS_FAILURE = "Failure";

	protected SubscriberData subscriberData;
	protected WebSocketRequest request;

	public DataSource(WebSocketRequest request) {
		this.request = request;
	}
	
	public WebSocketRequest getWebSocketRequest() {
		return this.request;
	}

	public SubscriberData getSubscriberData() {
		return subscriberData;
	}

	public void setSubscriberData(final SubscriberData subscriberData) {
		this.subscriberData = subscriberData;
	}

	public abstract JSONObject generateResponse();
	
	/**
	 * Builds the response JSON for the data after the given time.
	 * @param lastUpdateTimeEpoch last update time
	 */
	public abstract JSONObject generateResponse(long lastUpdateTimeEpoch);
}
