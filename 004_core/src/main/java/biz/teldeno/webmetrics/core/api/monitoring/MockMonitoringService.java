/*
 * Implements MonitoringService without any network access: every list query returns an empty list,
 * and getMonitor builds a fresh monitor that carries only a fixed account name and monitor name.
 * Callers can run code that depends on the service and see no locations or monitors, without
 * reaching the monitoring web service.
 */
package biz.teldeno.webmetrics.core.api.monitoring;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stub monitoring service that returns empty results and a placeholder monitor.
 */
public class MockMonitoringService implements MonitoringService {
    public MockMonitoringService() {
    }

    @Override
    public List<Location> getLocations() throws IOException {
        // Collections.emptyList returns a shared immutable list, so a caller that tries to add to
        // the result gets an UnsupportedOperationException; the same holds for every other list
        // method in this class.
        return Collections.emptyList();
    }

    @Override
    public List<Location> getEnterpriseLocations() throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Location> getLocationsByAccount(String accountId) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitors() throws IOException {
        return Collections.emptyList();
    }

    @Override
    public Monitor getMonitor(String id) throws IOException {
        // The id argument is ignored, so any id, even null, yields a monitor, and a new instance
        // is built on each call; unlike MonitoringServiceImpl, this never throws for an unknown
        // id.
        Monitor monitor = new Monitor();
        monitor.setAccountName("Mock Account Name");
        monitor.setName("Mock Monitor name");

        return monitor;
    }

    @Override
    public List<Monitor> getMonitorsUpdatedSince(Date date) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitorsByAccount(String accountId) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitorsByScriptId(String scriptId) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitors(boolean includeDeleted) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getMonitorsUpdatedSince(Date date, boolean includeDeleted) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitorsByAccount(String accountId, boolean includeDeleted) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitorsByScriptId(String scriptId, boolean includeDeleted) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllMonitorsByAccount(String accountId, List<String> removeFields) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public List<Monitor> getAllActiveMonitors() throws IOException {
        return Collections.emptyList();
    }

}
