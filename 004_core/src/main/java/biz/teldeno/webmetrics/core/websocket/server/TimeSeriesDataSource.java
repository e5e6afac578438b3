package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.TimeData;
import biz.teldeno.webmetrics.core.websocket.TimeSeriesConstants;
import biz.teldeno.webmetrics.core.websocket.TimeSeriesRequest;
import biz.teldeno.webmetrics.core.websocket.TimeSeriesResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimeSeriesDataSource extends DataSource {

	public TimeSeriesDataSource(final TimeSeriesRequest request){
		super(request);
	}

	/**
	 * Return the name of the y axis unit
	 */
	public abstract String getYUnit();
	
	/**
	 * Return the type of the y axis value
	 */
	public abstract String getYType();
	
	/**
	 * Return the name of the y axis label
	 */
	public abstract String getYLabel();
	
	/**
	 * Method to return corresponding List of time series values starting at
	 * lastUpdateTimeEpoch passed here
	 * 
	 * @param lastUpdateTimeEpoch last update time from the request, or -1 if none
	 * @return List<TimeData>
	 */
	public abstract List<TimeData> getTimeDataList(long lastUpdateTimeEpoch);

	private TimeSeriesRequest getTimeSeriesRequest() {
		return (TimeSeriesRequest) getWebSocketRequest();
	}
	
	/**
	 * Builds the response without an explicit time.
	 */
	@Override
	public JSONObject generateResponse() {
		return generateResponse(-1);
	}

	public void setYAxisInfo(final TimeSeriesResponse timeSeriesResponse) throws JSONException {
		timeSeriesResponse.setYAxisInfo(getYUnit(), getYType(), getYLabel());
	}
	
	/**
	 * Builds the time series response from the data after the request's
	 * last update time; the parameter itself is not used.
	 * Returns null if building the response fails.
	 * @param intervalTimeEpoch unused
	 */
	@Override
	public JSONObject generateResponse(final long intervalTimeEpoch) {
		final List<TimeData> timeDataList = getTimeDataList(getTimeSeriesRequest().getLastUpdateTime());
		try {
			final TimeSeriesResponse timeSeriesResponse = new TimeSeriesResponse();
			setYAxisInfo(timeSeriesResponse);
			// A -1 time is written as null, which JSONObject.put takes as removing the key, so the
			// field is left out.
			timeSeriesResponse.put(TimeSeriesConstants.LAST_UPDATE_TIME_EPOCH, getTimeSeriesRequest().getLastUpdateTime() == -1 ? null : getTimeSeriesRequest().getLastUpdateTime());
			timeSeriesResponse.put(TimeSeriesConstants.SUBSCRIBER_ID, getTimeSeriesRequest().getSubscriberId());
			// Each point becomes {"epoch":..., "value":...} and goes into the "value" array at the
			// top level of the response.
			for(int i=0; i<timeDataList.size(); i++) {
				final TimeData timedata = timeDataList.get(i);
				final JSONObject timeDataJson = new JSONObject();
				timeDataJson.put(TimeSeriesConstants.X, timedata.getEpoch());
				timeDataJson.put(TimeSeriesConstants.Y, timedata.getValue());
				timeSeriesResponse.addToArray(TimeSeriesConstants.VALUE, timeDataJson);
			}
			// Moves lastUpdateTime to the epoch of the last item, assuming the list is in rising
			// time order; for epochs 100, 200, 300 it becomes 300.
			if(timeDataList.size() > 0) {
				timeSeriesResponse.put(TimeSeriesConstants.LAST_UPDATE_TIME_EPOCH, timeDataList.get(timeDataList.size()-1).getEpoch());
			}
			return timeSeriesResponse.getResonseJSONObject();
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
