package biz.teldeno.webmetrics.monitoring.api;

/**
 * This class contains constants relative to this package.
 */
public interface MonitoringConstants {
    /**
     * Shared factor of 10 for page views in this package.
     */
    public static final int PAGE_VIEW_MULTIPLIER = 10;
}
