package biz.teldeno.webmetrics.core.api;

/**
 * A convenience class to return a string/JSON response within the RestResponse format.
 */
public class StringResponse extends SingleValuedRestResponse<String> {
}
