package biz.teldeno.webmetrics.har;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The request of an entry; headersSize is -1 when the headers were not saved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarRequest
{
    /**
     * HarToVU upper-cases this and treats null as GET.
     */
    private String method;
    private String url;
    private String httpVersion;
    private List<HarCookie> cookies;
    /**
     * Entries with a null name, a leading colon, Content-Length or Cookie are not replayed by
     * HarToVU.
     */
    private List<HarNameValuePair> headers;
    private List<HarNameValuePair> queryString;
    private HarPostData postData;
    /**
     * A primitive, so it is always written and is 0, not -1, when never set.
     */
    private long headersSize;
    /**
     * Always written, as false when unset, although null fields are omitted.
     */
    private boolean blacklisted;

    /**
     * Used by Jackson when reading a HAR.
     */
    public HarRequest() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpVersion() {
        return httpVersion;
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public List<HarCookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<HarCookie> cookies) {
        this.cookies = cookies;
    }

    public List<HarNameValuePair> getHeaders() {
        return headers;
    }

    public void setHeaders(List<HarNameValuePair> headers) {
        this.headers = headers;
    }

    public List<HarNameValuePair> getQueryString() {
        return queryString;
    }

    public void setQueryString(List<HarNameValuePair> queryString) {
        this.queryString = queryString;
    }

    public HarPostData getPostData() {
        return postData;
    }

    public void setPostData(HarPostData postData) {
        this.postData = postData;
    }

    public long getHeadersSize() {
        return headersSize;
    }

    public void setHeadersSize(long headersSize) {
        this.headersSize = headersSize;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }
}
