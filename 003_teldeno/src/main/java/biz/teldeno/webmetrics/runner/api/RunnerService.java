/*
 * Contract for querying run statistics, individual result items, and a liveness ping.
 */
package biz.teldeno.webmetrics.runner.api;

import java.util.List;

public interface RunnerService {
    public Stats getStatistics();
    
    public Stats getRollingStatistics(int minutes);

	public List<StatsItem> getItems();
	
	public List<StatsItem> getMaxItems(int itemCount);
	
	public boolean ping();
}
