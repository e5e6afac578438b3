package biz.teldeno.webmetrics.core.websocket;

public class TimeSeriesConstants {
	public static final String SUBSCRIBER_ID = "subscriberId";
	
	/**
	 * The key name says seconds, but SubscriberData.shouldProcess compares this value against
	 * milliseconds.
	 */
	public static final String FREQUENCY_SECS = "frequency";

	/**
	 * Read as a decimal string of a long; a value of -1 or a missing one means "no last update".
	 */
	public static final String LAST_UPDATE_TIME_EPOCH = "lastUpdateTime";

	/**
	 * Criteria are a set of name/value pairs. Values are strings.
	 * So it is expected that Data Source implementor will 
	 * know the context/use of these values.
	 */
	public static final String CRITERIA = "criteria";

	public static final String X_UNIT = "xUnit";
	
	public static final String Y_UNIT = "yUnit";
	
	public static final String X_TYPE = "xType";
	
	public static final String Y_TYPE = "yType";

	public static final String X_LABEL = "xLabel";
	
	public static final String Y_LABEL = "yLabel";
	
	/**
	 * Holds the nested object that carries the axis info, the type and the point arrays.
	 */
	public static final String TIME_SERIES_DATA = "data";
	
	public static final String TIME_SERIES_DATA_TYPE = "xyData";
	
	public static final String TYPE = "type";
	
	/** Name of Key for X axis Value (i.e. Epoch) */
	public static final String X = "epoch";
	
	/** Name of Key for Y axis Value (i.e. some metric value) */
	public static final String Y = "value";
	
	/** Name of Key for Y axis Value (i.e. some metric value) */
	public static final String VALUE = "value";	
}
