/*
 * Builds the JSON sent for a time-series update: a top-level object holding a data object with the
 * series type, axis metadata and an array of points. The constructor fills the x-axis defaults.
 * Callers then add y-axis info, top-level fields through put and points through addToArray, and
 * read the result with toString or getResonseJSONObject.
 */
package biz.teldeno.webmetrics.core.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesResponse {

	JSONObject responseObject;

	public TimeSeriesResponse() {
		responseObject = new JSONObject();
		final JSONObject data = new JSONObject();
		try {
			responseObject.put(TimeSeriesConstants.TIME_SERIES_DATA, data);
			data.put(TimeSeriesConstants.TYPE,
					TimeSeriesConstants.TIME_SERIES_DATA_TYPE);
			// The axis setters look up the data object, so it must be stored before this call.
			setXAxisInfo("Epoch", "long", "Time");
		} catch (JSONException ignore) {
		}
	}
	
	public void setXAxisInfo(String unit, String type, String label) throws JSONException {
		final JSONObject data = responseObject.getJSONObject(TimeSeriesConstants.TIME_SERIES_DATA);
		data.put(TimeSeriesConstants.X_UNIT, unit);
		data.put(TimeSeriesConstants.X_TYPE, type);
		data.put(TimeSeriesConstants.X_LABEL, label);
	}
	
	public void setYAxisInfo(String unit, String type, String label) throws JSONException {
		final JSONObject data = responseObject.getJSONObject(TimeSeriesConstants.TIME_SERIES_DATA);
		data.put(TimeSeriesConstants.Y_UNIT, unit);
		data.put(TimeSeriesConstants.Y_TYPE, type);
		data.put(TimeSeriesConstants.Y_LABEL, label);
	}

	public void put(final String key, final Object value) throws JSONException {
		responseObject.put(key, value);
	}

	public String toString() {
		return responseObject.toString();
	}

	/**
	 * Returns the live object, so later changes to this response show in it.
	 */
	public JSONObject getResonseJSONObject() {
		return responseObject;
	}

	/**
	 * JSONObject.append creates an array under arrayName on the first call and adds to it
	 * afterwards, so points keep their call order.
	 */
	public void addToArray(final String arrayName, final JSONObject timeDataJson) throws JSONException {
		JSONObject data = responseObject.getJSONObject(TimeSeriesConstants.TIME_SERIES_DATA);
		if (data == null) {
			data = new JSONObject();
			responseObject.put(TimeSeriesConstants.TIME_SERIES_DATA, data);
		}
		data.append(arrayName, timeDataJson);
	}
}
