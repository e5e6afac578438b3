/*
 * List response whose result set holds Location items.
 */
package biz.teldeno.webmetrics.core.api;

import biz.teldeno.webmetrics.core.api.monitoring.Location;

public class LocationList extends ListRestResponse<Location> {
}
