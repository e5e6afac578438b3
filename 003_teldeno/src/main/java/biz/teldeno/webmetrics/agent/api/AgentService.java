/*
 * Three-call contract: start for a user number, set active users, stop.
 */
package biz.teldeno.webmetrics.agent.api;

public interface AgentService {

	void start(int userNum);
	
	void setActiveUsers(int activeUsers);
	
	void stop();
}
