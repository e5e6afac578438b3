/*
 * Monitor-typed list result, giving the JSON mapper a concrete class to bind monitor list
 * responses into.
 */
package biz.teldeno.webmetrics.core.api.monitoring;

import biz.teldeno.webmetrics.core.api.ListOfResults;

@SuppressWarnings("unused")
public class MonitorQueryResult extends ListOfResults<Monitor> {
}
