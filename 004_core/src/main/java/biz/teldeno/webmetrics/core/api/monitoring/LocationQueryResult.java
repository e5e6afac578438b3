package biz.teldeno.webmetrics.core.api.monitoring;

import biz.teldeno.webmetrics.core.api.ListOfResults;

/**
 * Fixes the element type to Location so the JSON mapper can be given a concrete class to
 * deserialize a location list into.
 */
public class LocationQueryResult extends ListOfResults<Location> {
}
