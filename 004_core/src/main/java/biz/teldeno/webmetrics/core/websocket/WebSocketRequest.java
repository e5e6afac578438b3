/*
 * Base wrapper for a subscriber's JSON request; subclasses check it by overriding validate.
 */
package biz.teldeno.webmetrics.core.websocket;

import org.json.JSONObject;

public class WebSocketRequest {
	private JSONObject requestObject;

	public WebSocketRequest(final JSONObject requestObject) {
		this.requestObject = requestObject;
		// validate runs inside the constructor, before any subclass field initialisers.
		validate();
	}

	protected void validate() {

	}

	protected JSONObject getJSONObject() {
		return requestObject;
	}
}
