/*
 * Names the lifecycle states an agent can be in, from starting to exiting.
 */
package biz.teldeno.webmetrics.runner.api;

public enum AgentState {
    STARTING,
    RUNNING,
    PAUSING,
    PAUSED,
    RESUMING,
    REBOOTING,
    EXITING,
}
