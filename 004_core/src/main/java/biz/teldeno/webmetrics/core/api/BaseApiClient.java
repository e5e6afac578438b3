/*
 * Sends JSON requests to one end point through a shared HttpClient and maps each response body to
 * a caller-given type with a Jackson mapper. query builds GET requests, and post serialises a
 * parameter object into a JSON body. Both add the user name header and run in one
 * HttpClientContext, whose cookie store carries the token cookie set by setToken. Each request
 * reads the current user name and cookies, so setToken and setUserName take effect from the next
 * call on.
 */
package biz.teldeno.webmetrics.core.api;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A basic API client for API servlets that use the crowd token_key cookie for
 * authentication...
 */
public class BaseApiClient {
    private static final Log LOG = new Log();

    protected HttpClient httpClient;
    /**
     * Shared by every request, so cookies in its cookie store, including the token cookie, go with
     * each call.
     */
    protected HttpClientContext context;
    protected String endPoint;
    protected String authToken;
    protected String userName;
    protected ObjectMapper mapper;
    protected boolean log = false;

    public BaseApiClient(String endPoint, HttpClient httpClient, ObjectMapper mapper) {
        this.endPoint = endPoint;
        this.httpClient = httpClient;
        this.mapper = mapper;
        context = HttpClientContext.create();
    }

    protected <T> T query(String url, Class<T> queryResultType)
                    throws IOException {
        return query(url, null, queryResultType);
    }

    /**
     * Essentially, all get's that return a JSON object can use this method.
     */
    protected <T> T query(String url, String query, Class<T> queryResultType)
                    throws IOException {
        HttpGet get = new HttpGet(endPoint + "/" + url + (query == null ? "" : "?" + query));
        HttpEntity entity = null;
        try {
            if (log) {
                LOG.info("GET %s", get.getURI());
            }

            addAuthHeader(get);
            HttpResponse resp = httpClient.execute(get, context);
            entity = resp.getEntity();
            String response = EntityUtils.toString(entity);
            if (log) {
                LOG.info("%s - %s", resp.getStatusLine().toString(), response);
            }

            // The body is mapped whatever the status code is; the status line is only logged.
            return mapper.readValue(response, queryResultType);
        } finally {
            // Consuming the entity in finally releases the connection back to the client, also
            // when reading or mapping fails.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }
    }

    /**
     * The header is skipped while no user name is set.
     */
    private void addAuthHeader(HttpRequestBase req) {
        if (userName != null) {
            req.addHeader("X-WM2-Username", userName);
        }
    }

    protected <T> T post(String url, Object postParams, Class<T> postResultType)
                    throws IOException {
        HttpPost post = new HttpPost(endPoint + "/" + url);
        HttpEntity entity = null;
        try {
            addAuthHeader(post);

            post.setHeader("Content-Type", "application/json");
            // postParams is serialised with the same mapper that reads the reply, and the body is
            // sent as UTF-8.
            String json = mapper.writeValueAsString(postParams);
            StringEntity jsonEntity = new StringEntity(json, "UTF-8");
            post.setEntity(jsonEntity);

            if (log) {
                LOG.info("POST %s %s", post.getURI(), json);
            }
            HttpResponse resp = httpClient.execute(post, context);
            entity = resp.getEntity();
            String response = EntityUtils.toString(entity);
            if (log) {
                LOG.info("%s - %s", resp.getStatusLine().toString(), response);
            }

            return mapper.readValue(response, postResultType);
        } finally {
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }
    }

    /**
     * Allow overriding the default of quiet interaction (no in/out logging)
     */
    public void enableLogging(boolean log) {
        this.log = log;
    }

    /**
     * Stores the token and adds it as a crowd token_key cookie for the end point's host,
     * so that it is submitted with each request.
     */
    public void setToken(String token) {
        authToken = token;
        // The cookie gets path / and the host of endPoint as its domain, so it matches every path
        // on that host.
        BasicClientCookie cookie = new BasicClientCookie("crowd.token_key", token);
        cookie.setPath("/");
        try {
            URL url = new URL(endPoint);
            cookie.setDomain(url.getHost());
        } catch (MalformedURLException e) {
        }

        // The cookie store is created on first use and then reused, so later tokens are added to
        // the same store.
        CookieStore cookieStore = context.getCookieStore();
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
            context.setCookieStore(cookieStore);
        }

        cookieStore.addCookie(cookie);
    }

    /**
     * Sets the user name sent in the X-WM2-Username header of each request.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
