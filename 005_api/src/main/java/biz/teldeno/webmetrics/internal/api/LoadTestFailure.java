package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

/**
 * A failure of a load test, reported to the cloud service with the slices.
 */
public class LoadTestFailure implements Serializable {
}
