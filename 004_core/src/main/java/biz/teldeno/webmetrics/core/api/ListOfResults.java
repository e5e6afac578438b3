package biz.teldeno.webmetrics.core.api;

/**
 * The name the service clients use for a list response; data holds the result set. Jackson 1
 * matches type variables by name along the class chain, so this one must not be called T as in
 * SingleValuedRestResponse.
 */
public class ListOfResults<Item> extends ListRestResponse<Item> {
}
