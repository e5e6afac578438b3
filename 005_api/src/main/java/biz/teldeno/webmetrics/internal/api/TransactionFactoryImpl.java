/*
 * Binds the generic TransactionFactory to this package's Transaction and TestScript, creating
 * either an empty transaction or one started for a given script and start time.
 */
package biz.teldeno.webmetrics.internal.api;

import biz.teldeno.webmetrics.agent.api.TransactionFactory;

import java.util.Date;

public class TransactionFactoryImpl implements TransactionFactory<Transaction, TestScript> {

	public Transaction get() {
		return new Transaction();
	}

	public Transaction get(String txId, TestScript script, Date start) {
		return new Transaction(txId, script, start);
	}

}
