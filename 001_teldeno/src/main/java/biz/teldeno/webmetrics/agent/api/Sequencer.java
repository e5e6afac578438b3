package biz.teldeno.webmetrics.agent.api;

/**
 * Hands out numbers of a named sequence shared by all users of a load test.
 */
public interface Sequencer {

	/**
	 * Numbers of one name come from a single sequence across all users of the test.
	 */
	long nextSequence(String sequenceName);
}
