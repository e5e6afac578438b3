package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.MonitoringUnitCounter;
import biz.teldeno.wpm.api.Transaction;

/**
 * A transaction reporter plugin, responsible for recording transactions.
 *
 * @param <T> The Transaction base class used by this reporter
 */
public interface TransactionReporter<T extends Transaction> {

    /**
     * Initialize the plugin with global information which may be used by the reporter.
     *
     * @param ctx The GlobalTestContext
     */
    void init(GlobalTestContext ctx);

    /**
     * Reports the start of a transaction.
     */
    void startTx();

    /**
     * Record the results of a given Transaction.
     */
    void recordTx(T tx, LogBuffer logBuffer, MonitoringUnitCounter mc, boolean success, int mus, int bytes, boolean earlyAbort);
}
