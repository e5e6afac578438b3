package biz.teldeno.webmetrics.monitoring.api;

/**
 * This class represent a monitoring agent's state
 */
public enum MonitoringAgentState {
    /**
     * Names are stored as text by saveItem and read back with valueOf, so renaming breaks stored
     * items.
     */
    STARTING,
    RUNNING,
    PAUSING,
    PAUSED,
    STOPPING,
    STOPPED
}
