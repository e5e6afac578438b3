package biz.teldeno.webmetrics.core.api.monitoring;

import java.util.Date;

/**
 * A window covers the closed interval from startDate to startDate plus duration minutes, and only
 * counts when enable is true.
 */
public class MaintenanceWindow {
    /**
     * These two constants are the values of the monitor flag, so DO_NOT_MONITOR means monitor is
     * false and DO_NOT_ALERT means monitor is true.
     */
    public static final boolean DO_NOT_MONITOR = false;
    public static final boolean DO_NOT_ALERT = true;

    // the maintenance window id
    public String maintenanceWindowId;
    // Date that maintenance window starts
    public Date startDate;
    // Duration of the maintenance window, measured in minutes
    public long duration;
    // Should monitoring continue during a maintenance window
    public boolean monitor;
    // Is this maintenance window currently in effect (not citing start/end times)
    public boolean enable;
    // id of the monitoring this maintenance window belongs to
    private String monitoringId;

    public boolean isInMaintenanceWindow() {
        return isInMaintenanceWindow(new Date());
    }

    public boolean isInMaintenanceWindow(boolean monitor) {
        return isInMaintenanceWindow(new Date(), monitor);
    }

    /**
     * Determine whether the given datetime falls inside an alert-silencing or non-monitoring maintenance window
     */
    public boolean isInMaintenanceWindow(Date date) {
        // Since the two calls test both values of the flag, this is true for any enabled window
        // that contains the date.
        return isInMaintenanceWindow(date, DO_NOT_ALERT) || isInMaintenanceWindow(date, DO_NOT_MONITOR);
    }

    public boolean isInMaintenanceWindow(Date date, boolean monitor) {
        if (date == null || !enable) return false;
        long now = date.getTime();
        // startDate must be set on an enabled window, or this throws a NullPointerException; a
        // null date only returns false.
        long start = startDate.getTime();
        // For example, a duration of 90 gives 90 * 60000 = 5,400,000 milliseconds, so the window
        // ends 1.5 hours after start.
        long end = start + (duration * (1000 * 60));    // duration is minutes that we need to convert to millis
        // Both ends of the interval are inclusive, and the window matches only when the requested
        // flag equals this window's monitor setting.
        return (start <= now && now <= end) && (monitor == this.monitor);
    }

    public String getMonitoringId() {
        return monitoringId;
    }

    public void setMonitoringId(String monitoringId) {
        this.monitoringId = monitoringId;
    }
}
