/*
 * Creates transactions, either empty or bound to a job id, script and start time.
 */
package biz.teldeno.webmetrics.agent.api;

import java.util.Date;

/**
 * Generates concrete transaction implementations.
 */
public interface TransactionFactory<T extends BaseTransaction, U extends BaseTestScript> {

    T get();

    T get(String jobId, U script, Date start);
}
