package biz.teldeno.webmetrics.internal.api;

import java.util.Collection;
import java.util.List;

/**
 * Contacts the main charge engine web service to report usage data and acquire agent machines.
 */
public interface CloudService {

    /**
     * Checks in with the cloud service and returns the load test identified by the id and key.
     */
    LoadTest checkIn(String loadTestId, String checkInKey);

    void agentCheckIn(String loadTestId, String agentId, String agentHostname);

    // test the load test and make sure we have permissions to run it.
    LoadTest checkInForQueries(String loadTestId, String checkInKey);

    // make a request for agent machines.
    AgentAcquisitionResults acquireAgentMachines(String loadTestId, int usersToRun, boolean requiresOnDemand);

    /**
     * Adds the given count to the launched users reported for the load test.
     */
    void incrementLaunchedUsers(String loadTestId, int newUsers);

    /**
     * Reports one batch of time slices together with the overall metrics, the failures and the
     * test health.
     */
    void reportSlices(String loadTestId, List<Slice> slices, Statistics metrics,
            Collection<LoadTestFailure> failures, TestHealth health);

    void collectorStopped(String loadTestId);

    void cleanupHeartbeat(String loadTestId, CollectorCleanupStatus status);

    /**
     * Releases only the listed agents; releaseAllAgentMachines frees every agent of the test.
     */
    void releaseAgentMachines(String loadTestId, List<String> agentIds);

    void releaseAllAgentMachines(String loadTestId);
}
