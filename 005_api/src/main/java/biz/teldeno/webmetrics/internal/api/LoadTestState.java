package biz.teldeno.webmetrics.internal.api;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Enum class that represents the different states of a load test.
 */
public enum LoadTestState {

    SCHEDULED,
    STAGING,
    STAGING_COLLECTOR,
    STAGING_AGENTS,
    RUNNING,
    PAUSED,
    CLEANING_UP,
    STOPPED,
    ABORTED,
    FINISHED,
    FAILED,
    NOT_PAID,
    PAYMENT_NOT_VERIFIED,
    DELETED;

    /**
     * Same as activeStates plus CLEANING_UP; STAGING is never counted in any of these groups.
     */
    public boolean shouldBeConsideredDuringCapacityCheck() {
        return this == LoadTestState.SCHEDULED
                || this == LoadTestState.STAGING_COLLECTOR
                || this == LoadTestState.STAGING_AGENTS
                || this == LoadTestState.RUNNING
                || this == LoadTestState.CLEANING_UP
                || this == LoadTestState.PAUSED
                ;
    }

    /**
     * Unlike activeStates, this excludes SCHEDULED.
     */
    public boolean isActive() {
        return this == RUNNING
               || this == STAGING_COLLECTOR
               || this == STAGING_AGENTS
               || this == PAUSED;
    }

    /**
     * Only STOPPED and FINISHED count as a clean end; ABORTED and FAILED do not.
     */
    public boolean isClean() {
        return this == STOPPED
               || this == FINISHED;
    }
    
    public boolean isFinished() {
        return this == STOPPED
                || this == FINISHED
                || this == ABORTED
                || this == FAILED;
    }
    
    /**
     * CLEANING_UP, STAGING_COLLECTOR, STAGING_AGENTS, RUNNING and PAUSED block deletion; SCHEDULED
     * and STAGING may be deleted.
     */
    public boolean canBeDeleted() {
        return this != CLEANING_UP
               && this != STAGING_COLLECTOR
                && this != STAGING_AGENTS
                && this != RUNNING
                && this != PAUSED;
    }
    
    /**
     * Each call builds a new mutable list, so callers can change the result without effect on
     * later calls.
     */
    public static Collection<LoadTestState> activeStates() {
        ArrayList<LoadTestState> states = new ArrayList<LoadTestState>();
        states.add(LoadTestState.SCHEDULED);
        states.add(LoadTestState.STAGING_COLLECTOR);
        states.add(LoadTestState.STAGING_AGENTS);
        states.add(LoadTestState.RUNNING);
        states.add(LoadTestState.PAUSED);
        return states;
    }
    
    /**
     * Same states as activeStates plus CLEANING_UP, matching
     * shouldBeConsideredDuringCapacityCheck.
     */
    public static Collection<LoadTestState> workflowStates() {
        ArrayList<LoadTestState> states = new ArrayList<LoadTestState>();
        states.add(LoadTestState.SCHEDULED);
        states.add(LoadTestState.STAGING_COLLECTOR);
        states.add(LoadTestState.STAGING_AGENTS);
        states.add(LoadTestState.RUNNING);
        states.add(LoadTestState.PAUSED);
        states.add(LoadTestState.CLEANING_UP);
        return states;
    }
}
