/*
 * Fetches locations and monitors from a monitoring web service over HTTP GET and decodes the JSON
 * replies with a Jackson ObjectMapper. The constructor normalizes the configured root URL once.
 * Each public method then builds an endpoint path plus optional path segments or a query string
 * and passes them to one private query method, which sends the request and maps the body into a
 * ListOfResults subtype whose items are returned. The class is a Guice singleton, so its
 * HttpClient and mapper are shared by all callers.
 */
package biz.teldeno.webmetrics.core.api.monitoring;

import biz.teldeno.webmetrics.core.api.Api;
import biz.teldeno.webmetrics.core.api.ListOfResults;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;

@Singleton
public class MonitoringServiceImpl implements MonitoringService {

    private String root;
    private HttpClient client;
    private ObjectMapper mapper;

    private static final Log LOG = new Log();

    @Inject
    public MonitoringServiceImpl(@Named("scheme") String scheme,
                                  @Named("url.iapi.monitor") String root,
                                  @Api HttpClient client,
                                  ObjectMapper mapper) {
        if (root.startsWith("//")) {
            root = scheme+":"+root;
        }
        if (root.contains("#{domain}")) {
            root = root.replace(".#{domain}", "");
        }
        this.root = root;
        this.client = client;
        this.mapper = mapper;
    }

    @Override
    public List<Location> getEnterpriseLocations() throws IOException {
        LocationQueryResult result = query("location/enterprise", LocationQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Location> getLocations() throws IOException {
        LocationQueryResult result = query("location", LocationQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Location> getLocationsByAccount(String accountId) throws IOException {
        List<String> params = new ArrayList<String>(1);
        params.add(accountId);
        // The account id becomes a path segment, giving root/location/{accountId} with no query
        // string.
        LocationQueryResult result = query("location", params, LocationQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Monitor> getAllMonitors() throws IOException {
        return getAllMonitors(false);
    }

    @Override
    public List<Monitor> getAllMonitors(boolean includeDeleted) throws IOException {
        // With includeDeleted false the builder stays empty, and because the empty string is not
        // null, query still appends a bare "?" to the URL.
        StringBuilder query = new StringBuilder();
        if (includeDeleted) {
            query.append("include=deleted");
        }
        MonitorQueryResult result = query("monitoring/list", query.toString(), MonitorQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Monitor> getAllActiveMonitors() throws IOException {
        StringBuilder query = new StringBuilder();
        query.append("activeOnly=true");
        MonitorQueryResult result = query("monitoring/list", query.toString(), MonitorQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Monitor> getAllMonitorsByAccount(String accountId) throws IOException {
        return getAllMonitorsByAccount(accountId, false);
    }

    @Override
    public List<Monitor> getAllMonitorsByAccount(String accountId, List<String> removeFields) throws IOException {
        // Each field adds its own parameter: account a1 with fields x and y gives
        // accountId=a1&removeField=x&removeField=y, while an empty list sends only the account id.
        StringBuilder query = new StringBuilder("accountId=" + accountId);        
        for (String field : removeFields){
            query.append("&removeField=" + field);
        }
        MonitorQueryResult result = query("monitoring/list", query.toString(), MonitorQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Monitor> getAllMonitorsByAccount(String accountId, boolean includeDeleted) throws IOException {
        StringBuilder query = new StringBuilder("accountId=" + accountId);
        if (includeDeleted) {
            query.append("&include=deleted");
        }
        MonitorQueryResult result = query("monitoring/list", query.toString(), MonitorQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Monitor> getAllMonitorsByScriptId(String scriptId) throws IOException {
        return getAllMonitorsByScriptId(scriptId, false);
    }

    @Override
    public List<Monitor> getAllMonitorsByScriptId(String scriptId, boolean includeDeleted) throws IOException {
        StringBuilder query = new StringBuilder("testScriptId=" + scriptId);
        if (includeDeleted) {
            query.append("&include=deleted");
        }
        MonitorQueryResult result = query("monitoring/list", query.toString(), MonitorQueryResult.class);
        return result.getData().getItems();
    }

    @Override
    public List<Monitor> getMonitorsUpdatedSince(Date date) throws IOException {
        return getMonitorsUpdatedSince(date, false);
    }

    @Override
    public List<Monitor> getMonitorsUpdatedSince(Date date, boolean includeDeleted) throws IOException {
        // The date is formatted with the mapper's own serialization date format, so laterThan uses
        // the same date text that the mapper writes.
        StringBuilder query = new StringBuilder("laterThan=" + mapper.getSerializationConfig().getDateFormat().format(date));
        if (includeDeleted) {
            query.append("&include=deleted");
        }
        MonitorQueryResult result = query("monitoring/list", query.toString(), MonitorQueryResult.class);
        return result.getData().getItems();
    }    

    @Override
    public Monitor getMonitor(String id) throws IOException {
        // Looks up a single monitor through the list endpoint filtered by monitorId, and takes the
        // first item when several come back.
        MonitorQueryResult result = query("monitoring/list", "monitorId=" + id, MonitorQueryResult.class);
        List<Monitor> monitors = result.getData().getItems();
        // An empty list is reported as an IOException, so callers never receive null for an
        // unknown id.
        if (monitors.size() == 0) {
            throw new IOException("No monitor information about monitor " + id + " from Monitoring service");
        }
        return monitors.get(0);
    }

    // Private querying methods

    private <T extends ListOfResults> T query(String endpoint, Class<T> queryResultType) throws IOException {
        // These overloads pass null for the unused params or query, so the four-argument method
        // leaves that part out of the URL.
        return query(endpoint, null, null, queryResultType);
    }

    private <T extends ListOfResults> T query(String endpoint, List params, Class<T> queryResultType) throws IOException {
        return query(endpoint, params, null, queryResultType);
    }

    private <T extends ListOfResults> T query(String endpoint, String query, Class<T> queryResultType) throws IOException {
        return query(endpoint, null, query, queryResultType);
    }

    private <T extends ListOfResults> T query(String endpoint, @Nullable List params, @Nullable String query, Class<T> queryResultType) throws IOException {
        // Builds root/endpoint/ followed by params joined with "/", then "?query" when query is
        // non-null; for example, endpoint location with params [42] gives root/location/42, while
        // no params gives root/location/ with a trailing slash.
        HttpGet get = new HttpGet(root +"/"+ endpoint + "/"+ (params!=null ? StringUtils.join(params, '/') : "") + (query==null ? "" : "?"+query));
        LOG.info("GET %s", get.getURI());
        // Every request carries this fixed header.
        get.addHeader("XHEADER", "approved");

        HttpEntity entity = null;
        try {
            HttpResponse resp = client.execute(get);
            entity = resp.getEntity();
            InputStream is = entity.getContent();
            // readValue binds the whole JSON body to queryResultType, and a parse or mapping
            // failure reaches the caller as an IOException.
            return mapper.readValue(is, queryResultType);

        } finally {
            // Consuming the entity in finally drains and closes its content stream even when
            // parsing throws, which lets the client reuse the connection; entity stays null if
            // execute itself fails, so there is nothing to release.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }
    }

}
