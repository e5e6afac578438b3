/*
 * Declares read-only queries for monitoring locations and monitors, and any of them may fail with
 * an IOException. Guice binds the interface to MonitoringServiceImpl unless another binding is
 * given, and MockMonitoringService provides an offline variant. In the implementation, overloads
 * without includeDeleted behave as includeDeleted false, and includeDeleted true adds
 * include=deleted to the request.
 */
package biz.teldeno.webmetrics.core.api.monitoring;

import com.google.inject.ImplementedBy;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Service for information from the Monitoring service.
 */
@ImplementedBy(MonitoringServiceImpl.class)
public interface MonitoringService {

    List<Location> getLocations() throws IOException;

    List<Location> getEnterpriseLocations() throws IOException;

    List<Location> getLocationsByAccount(String accountId) throws IOException;

    List<Monitor> getAllMonitors() throws IOException;

    List<Monitor> getAllMonitors(final boolean includeDeleted) throws IOException;

    List<Monitor> getAllActiveMonitors() throws IOException;

    Monitor getMonitor(String id) throws IOException;

    List<Monitor> getMonitorsUpdatedSince(Date date) throws IOException;

    List<Monitor> getMonitorsUpdatedSince(Date date, boolean includeDeleted) throws IOException;

    List<Monitor> getAllMonitorsByAccount(String accountId) throws IOException;

    /**
     * In the implementation, each entry in removeFields is sent as its own removeField query
     * parameter; this overload has no includeDeleted flag.
     */
    List<Monitor> getAllMonitorsByAccount(String accountId, List<String> removeFields) throws IOException;

    List<Monitor> getAllMonitorsByAccount(String accountId, boolean includeDeleted) throws IOException;

    List<Monitor> getAllMonitorsByScriptId(String scriptId) throws IOException;

    List<Monitor> getAllMonitorsByScriptId(String scriptId, boolean includeDeleted) throws IOException;

}
