package biz.teldeno.webmetrics.core.websocket;

/**
 * One criteria entry of a time series request.
 */
public class NameValue {
	private final String name;
	private final String value;

	/**
	 * Both parts are kept as given; null is accepted for either.
	 */
	public NameValue(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
