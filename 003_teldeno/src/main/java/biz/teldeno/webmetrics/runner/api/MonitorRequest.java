/*
 * Read-only contract for monitor requests: an id, a service id, a requested location and a JSON
 * form.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface MonitorRequest {
	public String getId();
	public String getServiceId();
	public String getRequestedLocation();
	public JSONObject toJson() throws JSONException;
}
