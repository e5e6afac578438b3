package biz.teldeno.webmetrics.internal.api;

/**
 * Enum that represents the load test part type.
 */
public enum LoadTestPartType {
    /**
     * A ramp climbs linearly from the previous part's max users to its own.
     */
    RAMP,
    /**
     * A constant part holds its max users for the whole duration.
     */
    CONSTANT
}
