package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of agents requested and the expected capacity.
 */
public class AgentAcquisitionResults implements Serializable {

    private AtomicInteger expectedNewUsers = new AtomicInteger(0);
    private List<String> expectedAgentIds = new ArrayList<String>();
    
    public void addNewAgents(List<String> ids, int expectedUsers) {
        // Every id is credited with the same capacity, so three ids at 50 users add 150 expected
        // users.
        this.expectedNewUsers.addAndGet(expectedUsers * ids.size());
        // The list is a plain ArrayList, so only the counter is safe to update from several
        // threads.
        this.expectedAgentIds.addAll(ids);
    }    
    
    /**
     * Adds one agent's id and its expected user capacity to the running totals.
     */
    public void addNewAgent(String id, int expectedUsers) {
        this.expectedNewUsers.addAndGet(expectedUsers);
        this.expectedAgentIds.add(id);
    }
        
    public int getExpectedNewUsers() {
        return expectedNewUsers.get();
    }

    public List<String> getExpectedAgentIds() {
        return expectedAgentIds;
    }
}
