/*
 * Wraps a subscriber's JSON request and reads the time-series fields from it, returning null or -1
 * instead of throwing when a field is missing or malformed. The base constructor calls validate,
 * so a request without a subscriber id or frequency fails at construction with one
 * WebSocketRuntimeException that lists every missing field.
 */
package biz.teldeno.webmetrics.core.websocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesRequest extends WebSocketRequest {

	public TimeSeriesRequest(final JSONObject requestObject) {
		super(requestObject);
	}

	@Override
	protected void validate() {
		super.validate();
		final StringBuffer sb = new StringBuffer();
		boolean missingData = false;
		if (getSubscriberId() == null) {
			sb.append("SubscriberId not provided. ");
			missingData = true;
		}
		if (getFrequency() == -1) {
			sb.append("Frequency not provided. ");
			missingData = true;
		}
		if (missingData) {
			throw new WebSocketRuntimeException(sb.toString());
		}
	}

	public String getSubscriberId() {
		try {
			return getJSONObject().getString(TimeSeriesConstants.SUBSCRIBER_ID);
		} catch (JSONException ignore) {
			return null;
		}
	}

	/**
	 * Any lookup or parse failure gives -1, which validate treats as absent.
	 */
	public int getFrequency() {
		try {
			return Integer.parseInt(getJSONObject().getString(
					TimeSeriesConstants.FREQUENCY_SECS));
		} catch (Throwable t) {
			return -1;
		}

	}

	public long getLastUpdateTime() {
		try {
			return Long.parseLong(getJSONObject().getString(
					TimeSeriesConstants.LAST_UPDATE_TIME_EPOCH));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Collects the criteria keys name1, name2 and onward in order, stopping at the first missing
	 * index, so a gap such as name1 then name3 returns only name1. Returns null when there is no
	 * criteria object.
	 */
	public List<NameValue> getCriteriaList() {
		JSONObject criteria;
		try {
			criteria = getJSONObject().getJSONObject(TimeSeriesConstants.CRITERIA);
		} catch (JSONException ignore) {
			return null;
		}
		final List<NameValue> nvList = new ArrayList<NameValue>();
		int i = 0;
		while (true) {
			i++;
			final String name = "name" + i;
			final String value;
			try {
				value = criteria.getString(name);
			} catch (JSONException ignore) {
				return nvList;
			}
			final NameValue nv = new NameValue(name, value);
			nvList.add(nv);
		}
	}
}
