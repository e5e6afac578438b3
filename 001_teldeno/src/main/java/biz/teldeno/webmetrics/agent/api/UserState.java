package biz.teldeno.webmetrics.agent.api;

/**
 * Mutable object for storing info about a test that
 * tests may want to use for future decision-making.
 */
public class UserState {

	/**
	 * Transaction count, starting at 1.
	 */
	private int txCount = 1;
	
	public int getTxCount() {
		return this.txCount;
	}
	
	/**
	 * Synchronized so that concurrent increments are not lost.
	 */
	public synchronized void incrementTxCount() {
		this.txCount += 1;
	}
}
