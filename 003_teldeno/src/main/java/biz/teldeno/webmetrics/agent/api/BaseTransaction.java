/*
 * Records one run of a test script: start and end dates, byte total, success and error details, an
 * ordered list of steps whose objects are individual requests, and free-form name/value pairs.
 * Steps arrive through addStep, which numbers any step still numbered 0 from a running count.
 * toHar turns the record into a HAR log. For each step in list order it adds a page, one entry per
 * object tied to that page, then a step record, and it appends the transaction's pairs last.
 * Request and response headers and cookies are copied only when saveHeaders is true.
 */
package biz.teldeno.webmetrics.agent.api;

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
import biz.teldeno.webmetrics.core.util.HttpStatusCodes;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.wpm.api.Transaction;
import biz.teldeno.wpm.api.TransactionStepObject;

import java.io.Serializable;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseTransaction implements Serializable, Transaction {
	
	/** Script that created this transaction.  May be null. */
	private BaseTestScript script;

	/** Name of the script that generated this transaction. */
	protected String scriptName;
	
	/** Start time for this transaction */
	protected Date start;

	/** Stop time for this transaction */
	protected Date end;

	/** Total bytes used by this transaction */
	protected long bytes;

	/** Indicates if this transaction executed successfully */
	protected boolean success;

	/** The ID of the screenshot taken if the transaction failed (if any). */
	protected String errorScreenshotId;
	
	/** The error message of this transaction (if any) */
	protected String errorMessage;
	
	/** The error type */
	protected ErrorType errorType = ErrorType.None;
	
	/** The instance that ran this transaction */
	protected String instanceId;
	
	/** The source IP that this transaction was executed from */
	protected String sourceIPAddress;
	
	/** Number of objects in this transaction */
	protected int objectCount;

	/** The line number which caused this transaction to fail */
	protected int errorLineNumber;
	
	/** A unique identifier of the script run that generated this transaction. */
	protected String contextId;

	/** Transaction steps */
	protected List<BaseTransactionStep> steps = new CopyOnWriteArrayList<>();

	/** Map to store any additional information that can be reported to the server. */
	protected Map<String,String> nameValuePairs = new HashMap<>();

	/** Number of steps added to this transaction. */
	protected int stepCount;

	/** The total time paused for pauses within this transaction. */
	protected long timePaused;

	/** The active time of this transaction, excluding pauses. */
	protected long timeActive;
	
	protected int userNum;

	protected boolean stopped;
	protected boolean timedOut;
	
	/**
	 * Becomes the HAR log's browser name in toHar, paired with the fixed version "Latest"; it is
	 * null unless setBrowser was called.
	 */
	protected String browser;
	
	
	/**
	 * Leaves script, scriptName, start and contextId null and the step list empty until setters
	 * fill them.
	 */
	public BaseTransaction() {
	}

	/**
	 * script must be non-null because its name is read here; txId becomes the contextId, which has
	 * no setter.
	 */
	public BaseTransaction(String txId, BaseTestScript script, Date start) {
		this.script = script;
		this.scriptName = script.getName();
		this.start = start;
		this.contextId = txId;
	}
	
	/**
	 * Returns the live list itself, so changes made through it show up in later toHar calls.
	 */
	public List<BaseTransactionStep> getSteps() {
		return steps;
	}
	
	/**
	 * Replaces the list without touching stepCount, so later addStep numbering continues from the
	 * old count.
	 */
	public void setSteps(List<BaseTransactionStep> steps) {
		this.steps = steps;
	}
	
	/**
	 * Synchronized so that the increment and the number taken from it stay paired when threads add
	 * steps at once. stepCount counts every added step, preset numbers included: adding steps
	 * numbered 0, 5, 0 gives them 1, 5 and 3.
	 */
	public synchronized void addStep(BaseTransactionStep step) {
	  stepCount++;
	  if (step.getStep() == 0) {
	    step.setStep(this.stepCount);
	  }
	  steps.add(step);
	}

	/**
	 * Rejects a null key or value with IllegalArgumentException and returns the value previously
	 * stored under the key. A key longer than 100 characters keeps only its first 99, so a
	 * 150-character key is stored as 99 characters, and two long keys sharing those 99 overwrite
	 * each other.
	 */
	@Override
	public String put(String key, String value) {
      if (key == null) {
        throw new IllegalArgumentException("Key cannot be null");
      }
      if (value == null) {
          throw new IllegalArgumentException("Value cannot be null");
      }
      if (key.length() > 100) {
        key = key.substring(0, 99);
      }
      return this.nameValuePairs.put(key, value);
	}

	
	/**
	 * Same as toHar(false): entries carry no headers or cookies.
	 */
	public Har toHar() {
		return toHar(false);
	}
	
	public Har toHar(boolean saveHeaders) {
		Har har = new Har();
		HarLog log = new HarLog();
		har.setLog(log);
		
		log.setBrowser(new HarNameVersion(browser, "Latest"));
		log.setCreator(new HarNameVersion("Teldeno WPM", "1.0"));
		
		// Page ids are the 1-based list position, not step.getStep(), so a step numbered 5 sitting
		// second in the list becomes page "2".
		int stepNum = 0;
		for (BaseTransactionStep step : this.steps) {
			stepNum++;
			String pagereg = String.valueOf(stepNum);
			
			addHarPage(step, log, pagereg);
			
			for (TransactionStepObject object : step.getObjects()) {
				addHarEntry(object, log, pagereg, saveHeaders);
			}
			
			addHarStep(step, log);
		}
		
		Map<String, String> txPairs = this.getNameValuePairs();
		if (!txPairs.isEmpty()) {
            for (Map.Entry<String, String> pair : txPairs.entrySet()) {
            	log.addNameValuePair(new HarNameValuePair(pair.getKey(), pair.getValue()));
            }
        }
		
		return har;
	}

  private static void addHarPage(BaseTransactionStep step, HarLog log, String pagereg) {
    HarPage page = new HarPage();
		page.setId(pagereg);
		
		page.setStartedDateTime(step.getStart());
		
		// With browser navigation timings, all seven values go into the HAR page timings.
		PageTimings pt = step.getPageTimings();
		if (pt != null) {
			page.setPageTimings(new HarPageTimings(Integer.valueOf(pt.getDomLoading()), Integer.valueOf(pt.getDomInteractive()), Integer.valueOf(pt.getDomContentLoadedEventStart()), Integer.valueOf(pt.getDomContentLoadedEventEnd()), Integer.valueOf(pt.getDomComplete()), Integer.valueOf(pt.getLoadEventStart()), Integer.valueOf(pt.getLoadEventEnd())));
		} else {
			// Without them, the step's active time is cast to int and passed as the second
			// argument with null first; values above Integer.MAX_VALUE wrap.
			page.setPageTimings(new HarPageTimings(null, Integer.valueOf((int) step.getTimeActive())));
		}
		
		page.setTitle(step.getLabel());
		
		log.addPage(page);
  }

  /**
   * Builds one HAR entry per step object, linked to its page through pagereg, covering request,
   * response and any WebSocket messages.
   */
  private static void addHarEntry(TransactionStepObject object, HarLog log, String pagereg,
      boolean saveHeaders) {
    HarEntry entry = new HarEntry();
		entry.setPageref(pagereg);
		
		entry.setStartedDateTime(object.getStart());
		
		// A zero blocked, DNS, connect or SSL time becomes -1, the HAR marker for a phase that did
		// not apply; send, wait and receive are kept even when zero.
		HarTimings timings = new HarTimings(
				Long.valueOf((object.getBlockedTime() == 0) ? -1 : object.getBlockedTime()), 
				Long.valueOf((object.getDnsLookupTime() == 0) ? -1 : object.getDnsLookupTime()),
				Long.valueOf((object.getConnectTime() == 0) ? -1 : object.getConnectTime()), 
				object.getSendTime(), 
				object.getTimeToFirstByte(),
				object.getReceiveTime(),
				Long.valueOf((object.getSslHandshakeTime() == 0) ? -1 : object.getSslHandshakeTime()));
		// The entry's total time is the object's active time, not a sum of the phase timings.
		entry.setTime(object.getTimeActive());
		entry.setTimings(timings);
		entry.setServerIPAddress(object.getResolvedIpAddress());
		
		HarRequest req = new HarRequest();
		req.setUrl(object.getUrl());
		req.setMethod(object.getMethod());
		// The version string is fixed and does not reflect the protocol actually used.
		req.setHttpVersion("HTTP/1.1");
		
		// headersSize receives the number of name/value pairs produced; without saved headers it
		// is -1 and the lists are empty.
		if (saveHeaders) {
			ArrayList<HarNameValuePair> harHeaders = parseHeaders(object.getRequestHeaders());
			req.setHeadersSize(harHeaders.size());
			req.setHeaders(harHeaders);

			String cookie= "Cookie";
			req.setCookies(parseCookies(object, object.getRequestHeaders(), cookie));
		} else {
			req.setHeadersSize(-1L);
			req.setHeaders(new ArrayList<HarNameValuePair>());
			req.setCookies(new ArrayList<HarCookie>());
		}
		
		/* Set Post Data */
		Map<String, String[]> params = object.getPostParams();
		// The MIME type is the first Content-Type value, matched case-sensitively. Each array
		// value becomes its own param, so {"a": ["1","2"]} yields a=1 and a=2; keys with a null
		// array are skipped.
		if (params != null && params.size() > 0) {
			HarPostData postData = new HarPostData();
			postData.setMimeType(parseHeader(object.getRequestHeaders(), "Content-Type"));
			List<HarPostDataParam> harParams = new ArrayList<HarPostDataParam>();
			postData.setParams(harParams);
			for (String key : params.keySet()) {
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
			req.setPostData(postData);
		}
		
		// The query string is split on "&" and then "=", with no URL decoding. "a=1&b" gives (a,1)
		// and (b,""); "a=1=2" splits into three parts and gives (a,""); an empty string gives one
		// ("","") pair; null gives an empty list.
		String qs = object.getQueryString();
		ArrayList<HarNameValuePair> qsEntries = new ArrayList<HarNameValuePair>();
		if (qs != null) {
			String[] nvp = qs.split("\\&");
			for (String nv : nvp) {
				String[] parts = nv.split("\\=");
				if (parts.length == 2) qsEntries.add(new HarNameValuePair(parts[0], parts[1]));
				else qsEntries.add(new HarNameValuePair(parts[0], ""));
			}
		}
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

			String cookie= "Set-Cookie";
			res.setCookies(parseCookies(object, object.getResponseHeaders(), cookie));
		} else {
			res.setHeadersSize(-1L);
			res.setHeaders(new ArrayList<HarNameValuePair>());
			res.setCookies(new ArrayList<HarCookie>());
		}
		
		res.setHttpVersion("HTTP/1.1");
		// The redirect URL is always empty, whatever the status.
		res.setRedirectURL("");
		
		// Codes 1 to 899 take standard HTTP reason text, e.g. 404. Zero, negatives and 900 and up
		// take agent-specific text from WPMStatusCodes.
		if (object.getStatusCode() > 0 && object.getStatusCode() < 900)
		  res.setStatusText(HttpStatusCodes.get(object.getStatusCode()));
		else
		  res.setStatusText(WPMStatusCodes.get(object.getStatusCode()));

		HarContent content = new HarContent();
		content.setSize(object.getBytes());
		content.setMimeType(parseHeader(object.getResponseHeaders(), "Content-Type"));
		
		res.setContent(content);
		
		entry.setResponse(res);
		
		// Each WebSocket message keeps its direction, type, timestamp, content size and MIME type;
		// only send and receive timings are set.
		entry.setWebSocketId(object.getWebSocketId());
		for (TransactionStepObject.TransactionStepObjectMessage msg : object.getMessages()) {
			HarEntryWebSocketMessage harMsg = new HarEntryWebSocketMessage();
			harMsg.setDirection(convertMessageDirectionToString(msg.getDirection()));
			harMsg.setType(convertMessageTypeToString(msg.getType()));
			harMsg.setAtDateTime(msg.getAtDateTime());
			
			HarTimings harMsgTimings = new HarTimings();
			harMsgTimings.setSend(msg.getSendTime());
			harMsgTimings.setReceive(msg.getReceiveTime());
			harMsg.setTimings(harMsgTimings);
			
			HarContent harContent = new HarContent();
			harContent.setSize(msg.getContentSize());
			harContent.setMimeType(msg.getContentMimeType());
			harMsg.setContent(harContent);
			
			entry.addWebSocketMessage(harMsg);
		}
		
		log.addEntry(entry);
  }

  /**
   * Uses the step's own number, unlike the page id. Duration is active plus paused time: active
   * 1200 ms and paused 300 ms give 1500, with timePaused 300; both are cast to int.
   */
  private static void addHarStep(BaseTransactionStep step, HarLog log) {
    HarStep harStep = new HarStep();
		harStep.setStep(step.getStep());
		harStep.setStartTime(step.getStart());
		harStep.setDuration((int) (step.getTimeActive() + step.getTimePaused()));
		harStep.setTimePaused((int) step.getTimePaused());
		harStep.setLabel(step.getLabel());
		
		Map<String, String> pagePairs = step.getNameValuePairs();
		if (!pagePairs.isEmpty()) {
            for (Map.Entry<String, String> pair : pagePairs.entrySet()) {
            	harStep.addNameValuePair(new HarNameValuePair(pair.getKey(), pair.getValue()));
            }
        }
		
		log.addStep(harStep);
  }

  /**
   * Any direction other than INBOUND maps to "outbound".
   */
  private static String convertMessageDirectionToString(TransactionStepObject.TransactionStepObjectMessage.Direction msgDirection) {
    switch (msgDirection) {
    	case INBOUND: return "inbound";
    	case OUTBOUND: return "outbound";
    	default: return "outbound";
    }
  }

  /**
   * Any type other than BINARY or CLOSE maps to "text".
   */
  private static String convertMessageTypeToString(TransactionStepObject.TransactionStepObjectMessage.Type msgType) {
    switch (msgType) {
    	case TEXT: return "text";
    	case BINARY: return "binary";
    	case CLOSE: return "close";
    	default: return "text";
    }
  }

	/**
	 * Matches the header name exactly, case included, and returns its first value. Returns null
	 * when the map is null, the name is absent or its array is null or empty.
	 */
	private static String parseHeader(Map<String,String[]> headers, String header){
		if (headers == null) return null;
		for (String key : headers.keySet()) {
			if (key.equals(header)) {
				String[] ary = headers.get(key);
				if (ary != null && ary.length > 0) return ary[0];
			}
		}
		return null;
	}
	
	/**
	 * Emits one pair per value, so a header with two values yields two pairs with the same name; a
	 * null map yields an empty list.
	 */
	private static ArrayList<HarNameValuePair> parseHeaders(Map<String,String[]> headers) {
		ArrayList<HarNameValuePair> harHeaders = new ArrayList<HarNameValuePair>();
		if (headers == null) return harHeaders;
		for (String key : headers.keySet()) {
			String[] values = headers.get(key);
			for (String value : values) {
				harHeaders.add(new HarNameValuePair(key, value));
			}
		}
		return harHeaders;
	}
	
	/**
	 * Reads only the header whose name equals cookieString exactly, e.g. "Cookie" or "Set-Cookie".
	 * Expiry is the object's start time plus the cookie's max-age in seconds: a start of 10:00:00
	 * with max-age 3600 gives 11:00:00.
	 */
	private static ArrayList<HarCookie> parseCookies(TransactionStepObject object, Map<String,String[]> headers, String cookieString){
		ArrayList<HarCookie> harCookies = new ArrayList<HarCookie>();
		if (headers == null) return harCookies;
		for (String key : headers.keySet()) {
			if (key.equals(cookieString)) {
				// All values of the header are joined with ", " into one string before parsing.
				String s = TextUtils.join(Arrays.asList(headers.get(key)), ", ");
				List<HttpCookie> cookies = HttpCookie.parse(s);
				for (HttpCookie c : cookies) {
					HarCookie harCookie = new HarCookie();
					harCookie.setName(c.getName());
					harCookie.setValue(c.getValue());
					harCookie.setComment(c.getComment());
					harCookie.setDomain(c.getDomain());
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(object.getStart());
					
					// Calendar.add takes an int, so a max-age above Integer.MAX_VALUE is capped at
					// that many seconds.
					if (c.getMaxAge() > Integer.MAX_VALUE)
						cal.add(Calendar.SECOND, Integer.MAX_VALUE);
					else
					  cal.add(Calendar.SECOND, (int)c.getMaxAge());
					// A negative max-age marks a session cookie, which has no expiry time.
					harCookie.setExpires(c.getMaxAge() < 0 ? null : cal.getTime());
					harCookie.setPath(c.getPath());
					harCookies.add(harCookie);
				}
			}
		}
		return harCookies;
	}

	/**
	 * Set only by the three-argument constructor; null after the no-arg one.
	 */
	public String getContextId() {
		return this.contextId;
	}


	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	/**
	 * Returns the live map, so entries added through it bypass put's null checks and key
	 * truncation.
	 */
	public Map<String, String> getNameValuePairs() {
		return nameValuePairs;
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

  /**
   * Counts addStep calls, which can differ from getSteps().size() after setSteps.
   */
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

	/**
	 * Recomputes timeActive as end minus start minus the paused time when both dates are set:
	 * start 0, end 10000 ms and paused 2500 give 7500. setStart and setEnd must therefore come
	 * first, and a later setTimeActive overrides the result.
	 */
	public void setTimePaused(long timePaused) {
		this.timePaused = timePaused;
		if (start != null && end != null) timeActive = end.getTime() - start.getTime() - timePaused;
	}

	@Override
	public long getTimeActive() {
		return timeActive;
	}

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
	 * Accumulates across calls, while setBytes overwrites the total.
	 */
	public void addBytes(long bytes) {
		this.bytes += bytes;
	}
	
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	
	public boolean isStopped() {
		return this.stopped;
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

	public BaseTestScript getScript() {
		return script;
	}

	/**
	 * Does not update scriptName, which keeps the name taken at construction or from
	 * setScriptName.
	 */
	public void setScript(BaseTestScript script) {
		this.script = script;
	}

  /**
   * Defaults to ErrorType.None until a caller sets it.
   */
  public ErrorType getErrorType() {
    return errorType;
  }
  
  public void setErrorType(ErrorType errorType) {
    this.errorType = errorType;
  }
}
