/*
 * Records one scripted web transaction: its timing, byte count, outcome and error details,
 * free-form name/value pairs, and an ordered list of steps, each holding the objects (individual
 * requests) captured during that step. toHar walks the steps in list order and, for each, adds a
 * HAR page, then one HAR entry per object, then a HAR step record, and finally appends the
 * transaction-level pairs to the log. The static helpers turn each object's timings, headers,
 * cookies, post data, query string, status and WebSocket messages into the HAR types. By default
 * steps live in a copy-on-write list, so toHar iterates over a snapshot even if addStep runs at
 * the same time; addStep and addBytes lock on the instance.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.HttpStatusCodes;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.webmetrics.har.Har;
import biz.teldeno.webmetrics.har.HarContent;
import biz.teldeno.webmetrics.har.HarCookie;
import biz.teldeno.webmetrics.har.HarEntry;
import biz.teldeno.webmetrics.har.HarEntryWebSocketMessage;
import biz.teldeno.webmetrics.har.HarLog;
import biz.teldeno.webmetrics.har.HarNameValuePair;
import biz.teldeno.webmetrics.har.HarNameVersion;
import biz.teldeno.webmetrics.har.HarPage;
import biz.teldeno.webmetrics.har.HarPageTimings;
import biz.teldeno.webmetrics.har.HarPostData;
import biz.teldeno.webmetrics.har.HarPostDataParam;
import biz.teldeno.webmetrics.har.HarRequest;
import biz.teldeno.webmetrics.har.HarResponse;
import biz.teldeno.webmetrics.har.HarStep;
import biz.teldeno.webmetrics.har.HarTimings;
import biz.teldeno.webmetrics.testscripts.TestScript;
import biz.teldeno.wpm.api.Transaction;
import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebSocketMessage;

import java.io.Serializable;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionImpl implements Serializable, Transaction {

    protected static final Log LOG = new Log(TransactionImpl.class);

    private TestScript script;

    protected String scriptName;
    protected Date start;
    protected Date end;
    protected long bytes;
    protected boolean success;
    protected String errorScreenshotId;
    protected String errorScreenVideoId;
    protected String errorMessage;
    /**
     * Starts as None, so a transaction that never records a failure still reports a non-null error
     * type.
     */
    protected ErrorType errorType = ErrorType.None;
    protected String instanceId;
    protected String sourceIPAddress;
    protected int objectCount;
    protected int errorLineNumber;
    protected WPMScriptStackElement[] errorStack;
    /**
     * Counts addStep calls, not the size of steps; setSteps replaces the list without touching
     * this counter.
     */
    protected int stepCount;
    protected long timePaused;
    /**
     * In milliseconds when derived by setTimePaused, which subtracts the paused time from the end
     * minus start span of the two Dates.
     */
    protected long timeActive;
    protected int userNum;

    protected boolean stopped;
    protected boolean timedOut;

    protected String contextId;

    protected String browser;
    protected String location;

    /**
     * Copy-on-write list: iteration in toHar sees the contents as they were when the loop began.
     */
    protected List<TransactionStepImpl> steps = new CopyOnWriteArrayList<TransactionStepImpl>();
    /**
     * A plain HashMap, and put is not synchronized, so concurrent writers must coordinate among
     * themselves.
     */
    protected Map<String, String> nameValuePairs = new HashMap<String, String>();

    /**
     * Leaves script, scriptName and contextId null; they must be filled through setters before
     * use.
     */
    public TransactionImpl() {

    }

    /**
     * The script must be non-null because its name is read immediately; txId becomes the context
     * id.
     */
    public TransactionImpl(String txId, TestScript script) {
        this.script = script;
        this.scriptName = script.getName();
        this.contextId = txId;
    }

    /**
     * Returns the live list, not a copy, so callers that add to it skip the numbering done by
     * addStep.
     */
    public List<TransactionStepImpl> getSteps() {
        return steps;
    }

    /**
     * Replacing the list leaves stepCount at its old value, so later addStep numbering continues
     * from there.
     */
    public void setSteps(List<TransactionStepImpl> steps) {
        this.steps = steps;
    }

    /**
     * The counter is incremented before assignment, so numbering is 1-based, and a step that
     * already carries a non-zero number keeps it. Adding steps numbered 0, 5, 0 gives them 1, 5
     * and 3.
     */
    public synchronized void addStep(TransactionStepImpl step) {
        this.stepCount++;
        if (step.getStep() == 0) {
            step.setStep(stepCount);
        }
        this.steps.add(step);
    }

    @Override
    public String put(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        } else if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        } else {
            // Keys over 100 characters are cut to their first 99 characters; a key of exactly 100
            // is kept whole. Two long keys sharing their first 99 characters therefore land on one
            // entry, the later value replacing the earlier, and the previous value is returned as
            // with Map.put.
            if (key.length() > 100) {
                key = key.substring(0, 99);
            }
            return nameValuePairs.put(key, value);
        }
    }

    /**
     * Leaves headers and cookies out; each request and response gets header size -1 and empty
     * header and cookie lists.
     */
    public Har toHar() {

        return toHar(false);
    }

    public Har toHar(boolean saveHeaders) {

        Har har = new Har();
        HarLog log = new HarLog();
        har.setLog(log);
        // The browser version is always written as "Latest", whatever browser is set.
        log.setBrowser(new HarNameVersion(browser, "Latest"));
        log.setCreator(new HarNameVersion("Teldeno WPM", "1.0"));
        log.setLocation(location);
        // Page ids are the 1-based position in the steps list, not step.getStep(): steps numbered
        // 1 and 5 get pages "1" and "2" while their HAR steps keep 1 and 5.
        int stepNum = 0;
        for (TransactionStepImpl step : steps) {
            stepNum++;
            String pagereg = String.valueOf(stepNum);
            // The page is added before its entries and the step record after them, so the log
            // holds them in step order.
            addHarPage(step, log, pagereg);
            for (TransactionStepObject object : step.getObjects()) {
                addHarEntry(object, log, pagereg, saveHeaders);
            }
            addHarStep(step, log);
        }
        
        // Add the transaction level name value pairs
        Map<String, String> txPairs = getNameValuePairs();
        if (!txPairs.isEmpty()) {
            for (Map.Entry<String, String> pair : txPairs.entrySet()) {
                log.addNameValuePair(new HarNameValuePair(pair.getKey(),pair.getValue()));
            }
        }
        return har;
    }

    
    /**
     * Uses the detailed browser timings when the step has them; otherwise falls back to a timings
     * object built only from the step's active time, narrowed to int.
     */
    static void addHarPage(TransactionStepImpl step, HarLog log, String pagereg) {
        HarPage page = new HarPage();
        page.setId(pagereg);
        page.setStartedDateTime(step.getStart());
        PageTimings pt = step.getPageTimings();
        if (pt != null) {
            page.setPageTimings(new HarPageTimings(pt.getDomLoading(),
                    pt.getDomInteractive(), pt.getDomContentLoadedEventStart(),
                    pt.getDomContentLoadedEventEnd(), pt.getDomComplete(),
                    pt.getLoadEventStart(), pt.getLoadEventEnd()));
        } else {
            page.setPageTimings(new HarPageTimings(null, (int) step.getTimeActive()));
        }
        page.setTitle(step.getLabel());
        log.addPage(page);
    }
    
    

    static void addHarEntry(TransactionStepObject object, HarLog log, String pagereg, boolean saveHeaders) {
        HarEntry entry = new HarEntry();
        entry.setPageref(pagereg);
        entry.setStartedDateTime(object.getStart());

        // Blocked, DNS, connect and SSL times of zero are written as -1, the HAR marker for a
        // phase that does not apply; send, wait and receive keep zero as a real value.
        HarTimings timings = new HarTimings(
                object.getBlockedTime() == 0 ? -1 : object.getBlockedTime(),
                object.getDnsLookupTime() == 0 ? -1 : object.getDnsLookupTime(),
                object.getConnectTime() == 0 ? -1 : object.getConnectTime(),
                object.getSendTime(),
                object.getTimeToFirstByte(),
                object.getReceiveTime(),
                object.getSslHandshakeTime() == 0 ? -1 : object.getSslHandshakeTime()
        );

        // The entry's total time is the object's active time, not the sum of the phases above.
        entry.setTime(object.getTimeActive());
        entry.setTimings(timings);
        entry.setServerIPAddress(object.getResolvedIpAddress());

        HarRequest req = new HarRequest();
        req.setUrl(object.getUrl());
        req.setMethod(object.getMethod());
        
        //TODO - get http version
        req.setHttpVersion("HTTP/1.1");
        req.setBlacklisted(object.wasBlacklisted());
        
        // Header size is set to the number of name/value pairs produced, one per header value, not
        // a byte count.
        if (saveHeaders) {
            ArrayList<HarNameValuePair> harHeaders = parseHeaders(object.getRequestHeaders());
            req.setHeadersSize(harHeaders.size());
            req.setHeaders(harHeaders);
            String cookie = "Cookie";
            // Request cookies come from the "Cookie" header, matched case-insensitively.
            req.setCookies(parseCookies(object, object.getRequestHeaders(), cookie));
        } else {
            req.setHeadersSize(-1);
            req.setHeaders(new ArrayList());
            req.setCookies(new ArrayList());
        }
        
        Map<String, String[]> params = object.getPostParams();
        // && binds tighter than ||, so post data is built when there is at least one parameter or
        // when a body exists; with no parameters and a null body the request has no post data.
        if (params != null && params.size() > 0 || object.getPostBody() != null) {
            HarPostData postData = new HarPostData();
            // The MIME type is the first Content-Type value, or null when the header is absent.
            postData.setMimeType(parseHeader(object.getRequestHeaders(),"Content-Type"));
            List<HarPostDataParam> harParams = new ArrayList<HarPostDataParam>();
            postData.setParams(harParams);
            postData.setText(object.getPostBody());
            // The parameter map can still be null here when only a body was present.
            if (params != null) {
                for (String key : params.keySet()) {

                    // Each value of a repeated parameter becomes its own HAR parameter with the
                    // same name, so a=[1,2] yields two entries.
                    String[] values = params.get(key);
                    if (values != null) {
                        for (String value : values) {
                            HarPostDataParam harParam = new HarPostDataParam();
                            harParam.setName(key);
                            harParam.setValue(value);
                            harParams.add(harParam);                            
                        }
                    }
                }
            }
            
            req.setPostData(postData);
        }

        
        String qs = object.getQueryString();
        ArrayList<HarNameValuePair> qsEntries = new ArrayList<HarNameValuePair>();

        if (qs != null) {
            // Splits on & and then =, without URL decoding. "a" and "a=" both give ("a", "")
            // because split drops trailing empty strings, "a=b" gives ("a", "b"), and "a=b=c"
            // splits into three parts and is left out.
            String nvp[] = qs.split("\\&");
            for (String nv : nvp) {
                String[] parts = nv.split("\\=");
                if (parts.length == 1) {
                     qsEntries.add(new HarNameValuePair(parts[0], ""));
                } else if (parts.length == 2) {
                     qsEntries.add(new HarNameValuePair(parts[0], parts[1]));
                }
            }
        }
        // The query string list is always set, and is empty when the object has no query string.
        req.setQueryString(qsEntries);
        
        entry.setRequest(req);

        HarResponse res = new HarResponse();

        // Body size and content size both come from the object's byte count.
        res.setBodySize(object.getBytes());
        res.setStatus(object.getStatusCode());
        if (saveHeaders) {
            ArrayList<HarNameValuePair> harHeaders = parseHeaders(object.getResponseHeaders());
            res.setHeadersSize(harHeaders.size());
            res.setHeaders(harHeaders);
            String cookie = "Set-Cookie";
            res.setCookies(parseCookies(object, object.getResponseHeaders(), cookie));
            
        } else {
            res.setHeadersSize(-1);
            res.setHeaders(new ArrayList());
            res.setCookies(new ArrayList());
        }
        
        //TODO get http version
        res.setHttpVersion("HTTP/1.1");
        // The redirect URL is always empty, whatever the status.
        res.setRedirectURL("");
        // Codes 1 through 899 use the object's reason phrase, or the HttpStatusCodes text when
        // that is null; all other codes use WPMStatusCodes, except 998, which prefers the object's
        // error message. So 404 with no phrase gives HttpStatusCodes.get(404), 998 with message
        // "x" gives "x", and 0 gives WPMStatusCodes.get(0).
        if (object.getStatusCode() > 0 && object.getStatusCode() < 900) {
            String reasonPhrase = (object.getReasonPhrase() != null) ? object.getReasonPhrase() : HttpStatusCodes.get(object.getStatusCode());
            res.setStatusText(reasonPhrase);
        } else {
            if (object.getStatusCode() != 998) {
                res.setStatusText(WPMStatusCodes.get(object.getStatusCode()));
            } else {
                if (object.getErrorMessage() != null) {
                    res.setStatusText(object.getErrorMessage());
                } else {
                    res.setStatusText(WPMStatusCodes.get(object.getStatusCode()));
                }
            }
        }

        HarContent content = new HarContent();
        content.setSize(object.getBytes());
        content.setMimeType(parseHeader(object.getResponseHeaders(),"Content-Type"));
        res.setContent(content);

        entry.setResponse(res);
        
        // Websocket messages
        entry.setWebSocketId(object.getWebSocketId());
        // A for-each over a null list throws NullPointerException, so the object must return a
        // list, possibly empty.
        for (WebSocketMessage msg : object.getWebSocketMessages()) {
            HarEntryWebSocketMessage harMsg = new HarEntryWebSocketMessage();
            harMsg.setDirection(convertMessageDirectionToString(msg.getDirection()));
            harMsg.setType(convertMessageTypeToString(msg.getType()));
            harMsg.setAtDateTime(msg.getAtDateTime());
            HarContent harContent = new HarContent();
            harContent.setSize(msg.getContentSize());
            harContent.setMimeType(msg.getContentMimeType());
            harMsg.setContent(harContent);
            entry.addWebSocketMessage(harMsg);
        }

        log.addEntry(entry);
    }

    /**
     * Duration is active plus paused time, narrowed to int: 1200 active and 300 paused give a
     * duration of 1500 with timePaused 300.
     */
    static void addHarStep(TransactionStepImpl step, HarLog log) {
        HarStep harStep = new HarStep();
        harStep.setStep(step.getStep());
        harStep.setStartTime(step.getStart());
        harStep.setDuration((int) (step.getTimeActive() + step.getTimePaused()));
        harStep.setTimePaused((int) (step.getTimePaused()));
        harStep.setLabel(step.getLabel());
        
        // Put the step level name value pairs in the step
        Map<String, String> pagePairs = step.getNameValuePairs();
        if (!pagePairs.isEmpty()) {
            for (Map.Entry<String, String> pair : pagePairs.entrySet()) {
                harStep.addNameValuePair(new HarNameValuePair(pair.getKey(),pair.getValue()));
            }
        }
        log.addStep(harStep);
    }
    
    /**
     * Any direction other than INBOUND is written as "outbound".
     */
    static String convertMessageDirectionToString(WebSocketMessage.Direction msgDirection) {
        switch(msgDirection) {
            case INBOUND:
                return "inbound";
            case OUTBOUND:
            default:
                return "outbound";
        }
    }

    /**
     * Any type other than CLOSE or BINARY is written as "text".
     */
    static String convertMessageTypeToString(WebSocketMessage.Type msgType) {
        switch(msgType) {
            case CLOSE:
                return "close";
            case BINARY:
                return "binary";
            case TEXT:
            default:
                return "text";
        }
    }

    /**
     * Matches the header name case-insensitively and returns the first value of the first matching
     * key whose array is non-empty; a key with a null or empty array is passed over, and null is
     * returned when nothing matches or the map is null.
     */
    static String parseHeader(Map<String, String[]> headers, String header) {
        if (headers == null) {
            return null;
        }

        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(header)) {
                String[] ary = headers.get(key);

                if (ary != null && ary.length > 0) {
                    return ary[0];
                }
            }
        }

        return null;
    }
    
    /**
     * Flattens multi-valued headers into one pair per value, keeping the key as stored; keys with
     * a null array are skipped and a null map gives an empty list.
     */
    static ArrayList<HarNameValuePair> parseHeaders(Map<String, String[]> headers) {
        ArrayList<HarNameValuePair> harHeaders = new ArrayList<>();

        if (headers == null) {
            return harHeaders;
        }

        for (String key : headers.keySet()) {
            String[] values = headers.get(key);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                harHeaders.add(new HarNameValuePair(key, value));
            }
        }

        return harHeaders;
    }

    /**
     * Collects cookies from every header whose name equals cookieString ignoring case; each value
     * is parsed on its own, and a value that fails to parse is logged and skipped, so one bad
     * header does not drop the others.
     */
    static ArrayList<HarCookie> parseCookies(TransactionStepObject object, Map<String, String[]> headers, String cookieString) {
        
        ArrayList<HarCookie> harCookies = new ArrayList<>();

        if (headers == null) {
            return harCookies;
        }

        for (String key : headers.keySet()) {
            if (headers.get(key) != null && key.equalsIgnoreCase(cookieString)) {

                for (String val : headers.get(key)) {
                    List<HttpCookie> cookies = null;
                    // Values rejected by TextUtils.stringSet are not parsed and add no cookies.
                    if (TextUtils.stringSet(val)) {
                        try {
                            cookies = HttpCookie.parse(val);
                        } catch (IllegalArgumentException iae) {
                            LOG.warn("Failed to parse cookie when writing HAR for object: %s", object.getUrl());
                        }
                    }

                    if (cookies != null) {
                        for (HttpCookie c : cookies) {
                            HarCookie harCookie = new HarCookie();
                            harCookie.setName(c.getName());
                            harCookie.setValue(c.getValue());
                            harCookie.setComment(c.getComment());
                            harCookie.setDomain(c.getDomain());
                            // Expiry is the object's start time plus max-age seconds: a start of
                            // 10:00:00 with max-age 3600 gives 11:00:00.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(object.getStart());
                            // Calendar.add takes an int, so a max-age beyond Integer.MAX_VALUE
                            // seconds is capped there instead of being narrowed.
                            if (c.getMaxAge() > Integer.MAX_VALUE) {
                                cal.add(Calendar.SECOND, Integer.MAX_VALUE);

                            } else {
                                cal.add(Calendar.SECOND, (int) c.getMaxAge());
                            }
                            // A negative max-age marks a session cookie, which has no expiry time.
                            harCookie.setExpires(c.getMaxAge() < 0 ? null : cal.getTime());
                            harCookie.setPath(c.getPath());
                            harCookies.add(harCookie);
                        }
                    }
                }
            }
        }

        return harCookies;
    }

    public String getContextId() {
        return contextId;
    }

    public String getScriptName() {
        return this.scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    /**
     * Returns the live map; changes through it skip the key checks and truncation in put.
     */
    public Map<String, String> getNameValuePairs() {
        return this.nameValuePairs;
    }
    
    @Override
    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    @Override
    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    @Override
    public long getBytes() {
        return bytes;
    }

    @Override
    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorScreenshotId() {
        return errorScreenshotId;
    }

    public void setErrorScreenshotId(String errorScreenshotId) {
        this.errorScreenshotId = errorScreenshotId;
    }

    public String getErrorScreenVideoId() {
        return errorScreenVideoId;
    }

    public void setErrorScreenVideoId(String errorScreenVideoId) {
        this.errorScreenVideoId = errorScreenVideoId;
    }

    public int getStepCount() {
        return stepCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorLineNumber() {
        return errorLineNumber;
    }

    public void setErrorLineNumber(int errorLineNumber) {
        this.errorLineNumber = errorLineNumber;
    }

    @Override
    public long getTimePaused() {
        return timePaused;
    }

    @Override
    public void setTimePaused(long timePaused) {
        this.timePaused = timePaused;
        if (start != null && end != null) {
            this.timeActive = (end.getTime() - start.getTime()) - timePaused;
        }
    }

    @Override
    public long getTimeActive() {
        return timeActive;
    }

    @Override
    public void setTimeActive(long timeActive) {
        this.timeActive = timeActive;
    }

    public int getUserNum() {
        return userNum;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    /**
     * Synchronized so that concurrent additions are not lost; setBytes is not synchronized and
     * simply replaces the total.
     */
    public synchronized void addBytes(long bytes) {
        this.bytes += bytes;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getSourceIPAddress() {
        return sourceIPAddress;
    }

    public void setSourceIPAddress(String sourceIPAddress) {
        this.sourceIPAddress = sourceIPAddress;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }
    
    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public TestScript getScript() {
        return script;
    }

    public void setScript(TestScript script) {
        this.script = script;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public WPMScriptStackElement[] getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(WPMScriptStackElement[] errorStack) {
        this.errorStack = errorStack;
    }

}
