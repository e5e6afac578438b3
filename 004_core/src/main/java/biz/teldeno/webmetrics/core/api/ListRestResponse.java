package biz.teldeno.webmetrics.core.api;

/**
 * A REST response that represents a list of objects of the same type.
 */
public class ListRestResponse<Type> extends SingleValuedRestResponse<ResultSet<Type>> {
}
