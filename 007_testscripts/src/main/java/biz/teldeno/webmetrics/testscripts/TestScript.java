/*
 * Holds one test script as a Morphia entity that is also bound to JSON by Jackson, with its
 * metadata, its JavaScript and HTML bodies, validation state and results, artifact flags, and a
 * version history. Fields marked @Transient (versionId, format, scriptBody and the artifact URLs)
 * live only in memory and are filled by callers or by prepareForSerialization before the object is
 * returned. addNewVersion pushes onto the front of versionHistory, so getNewestVersion,
 * getTestScriptId and prepareForSerialization read its head. runUpdate delegates to
 * runValidationTimeoutCheck, which moves a stuck in-progress state to TIMED_OUT based on
 * lastValidationAttempted. Collections start null and are created on first add.
 */
package biz.teldeno.webmetrics.testscripts;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import com.google.code.morphia.annotations.Embedded;
import com.google.code.morphia.annotations.Entity;
import com.google.code.morphia.annotations.Id;
import com.google.code.morphia.annotations.Indexed;
import com.google.code.morphia.annotations.Transient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Model object for test scripts, and test script validation results.
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestScript implements Serializable {
	
	/**
	 * Timeout in seconds (300 is five minutes) that runValidationTimeoutCheck subtracts from the
	 * current time; it is static and not final, so a change applies to every instance at once.
	 */
	public static int DEFAULT_SCRIPT_VALIDATION_TIMEOUT = 300;

	/** the largest allowable result set size for a single MongoDB query */
	public static final int MONGO_RESULT_LIMIT = 700;

	//
	// Mongo/Morphia Support
	//
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Not persisted; prepareForSerialization fills it from the newest history entry when null, and
	 * getTestScriptId uses it only when there is no history.
	 */
	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The TestScriptType describes the type of the test script; is it a 
	 * full, real browser script, or a lightweight Virtual User?
	 * 
	 * @return TestScriptType: one of RealBrowserUser, VirtualUser,
	 * 	or Undetermined.
	 */
	public TestScriptType getScriptType() {
		return scriptType;
	}

	public void setScriptType( TestScriptType scriptType ) {
		this.scriptType = scriptType;
	}

	public TestScriptValidationState getValidationState() {
		return validationState;
	}

	public void setValidationState(
			TestScriptValidationState validationState) {
		this.validationState = validationState;
	}

	public boolean isValidationBypassed() {
		return validationBypassed;
	}

	public void setValidationBypassed(boolean validationBypassed) {
		this.validationBypassed = validationBypassed;
	}

	/**
	 * The get prefix on a boolean still gives Jackson the property name "hasScreenshot"; the same
	 * holds for getHasScreenVideo.
	 */
	public boolean getHasScreenshot() {
		return hasScreenshot;
	}

	public void setHasScreenshot(boolean hasScreenshot) {
		this.hasScreenshot = hasScreenshot;
	}
	
	public boolean getHasScreenVideo() {
		return hasScreenVideo;
	}
	
	public void setHasScreenVideo(boolean hasScreenVideo) {
		this.hasScreenVideo = hasScreenVideo;
	}

	public boolean isLogFileAvailable() {
		return logFileAvailable;
	}

	public void setLogFileAvailable(boolean logFileAvailable) {
		this.logFileAvailable = logFileAvailable;
	}
	
	public boolean isHarFileAvailable() {
		return harFileAvailable;
	}

	public void setHarFileAvailable(boolean harFileAvailable) {
		this.harFileAvailable = harFileAvailable;
	}

	public boolean isTransactionFileAvailable() {
		return transactionFileAvailable;
	}

	public void setTransactionFileAvailable(boolean transactionFileAvailable) {
		this.transactionFileAvailable = transactionFileAvailable;
	}
	
	public long getTxTime() {
		return txTime;
	}

	public void setTxTime(long txTime) {
		this.txTime = txTime;
	}
	
	public long getNumRequests() {
		return numRequests;
	}

	public void setNumRequests(long numRequests) {
		this.numRequests = numRequests;
	}

	public long getPageViews() {
		return pageViews;
	}

	public void setPageViews(long pageViews) {
		this.pageViews = pageViews;
	}

	public long getStepCount() {
		return stepCount;
	}

	public void setStepCount(long stepCount) {
		this.stepCount = stepCount;
	}

	/**
	 * JSON dates are read and written through the project's ISO 8601 deserializer and formatter
	 * pair, so both directions share one text form; the same pairing is used for lastValidated and
	 * lastValidationAttempted.
	 */
	@JsonDeserialize(using=ISO8601DateDeserializer.class)
	public void setCreated(Date created) {
		this.created = created;
	}
	@JsonSerialize(using=ISO8601DateFormatter.class)
	public Date getCreated() {
		return created;
	}

	@JsonDeserialize(using=ISO8601DateDeserializer.class)
	public void setLastValidated(Date lastValidated) {
		this.lastValidated = lastValidated;
	}
	@JsonSerialize(using=ISO8601DateFormatter.class)
	public Date getLastValidated() {
		return lastValidated;
	}

	/**
	 * runValidationTimeoutCheck measures the timeout from this value, so it must be set, and not
	 * null, whenever the state is VALIDATING, PROCESSING or UPLOADING.
	 */
	@JsonDeserialize(using=ISO8601DateDeserializer.class)
	public void setLastValidationAttempted(Date lastAttempted) {
		lastValidationAttempted = lastAttempted;
	}
	@JsonSerialize(using=ISO8601DateFormatter.class)
	public Date getLastValidationAttempted() {
		return lastValidationAttempted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public TestScriptFormat getFormat() {
		return format;
	}

	public void setFormat(TestScriptFormat format) {
		this.format = format;
	}
	
	/**
	 * The stored bodies stay out of JSON output; a body reaches JSON only as scriptBody, chosen by
	 * prepareForSerialization.
	 */
	@JsonIgnore
	public String getScriptBodyJavaScript() {
		return scriptBodyJavaScript;
	}

	public void setScriptBodyJavaScript(String scriptBodyJavaScript) {
		this.scriptBodyJavaScript = scriptBodyJavaScript;
	}
	
	@JsonIgnore
	public String getScriptBodyHtml() {
		return scriptBodyHtml;
	}

	public void setScriptBodyHtml(String scriptBodyHtml) {
		this.scriptBodyHtml = scriptBodyHtml;
	}

	/**
	 * Null until addAvailableFormat or the setter is called; prepareForSerialization treats null
	 * as "HTML not available".
	 */
	public Set<TestScriptFormat> getAvailableFormats() {
		return availableFormats;
	}

	public void setAvailableFormats(Set<TestScriptFormat> availableFormats) {
		this.availableFormats = availableFormats;
	}

	/**
	 * Ordered newest first because addNewVersion inserts at the head.
	 */
	public Deque<TestScriptVersionInfo> getVersionHistory() {
		return versionHistory;
	}

	public void setVersionHistory(
			Deque<TestScriptVersionInfo> versionHistory) {
		this.versionHistory = versionHistory;
	}

	/**
	 * Not persisted, so it is empty after loading from MongoDB until a caller sets it; the same
	 * applies to the other artifact URLs.
	 */
	public String getScreenshotUrl() {
		return screenshotUrl;
	}
	
	public void setScreenshotUrl( String url ) {
		screenshotUrl = url;
	}
	
	public String getScreenVideoUrl() {
		return screenVideoUrl;
	}
	
	public void setScreenVideoUrl( String url ) {
		screenVideoUrl = url;
	}

	public int getMaxBps() {
		return maxBps;
	}

	public void setMaxBps(int maxBps) {
		this.maxBps = maxBps;
	}

	public boolean isScriptUploaded() {
		return scriptUploaded;
	}

	public void setScriptUploaded(boolean scriptUploaded) {
		this.scriptUploaded = scriptUploaded;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	public int getScriptExecutionTimeout() {
		return scriptExecutionTimeout;
	}

	public void setScriptExecutionTimeout(int scriptExecutionTimeout) {
		this.scriptExecutionTimeout = scriptExecutionTimeout;
	}

	/**
	 * Holds whichever body prepareForSerialization chose; setting it does not change
	 * scriptBodyJavaScript or scriptBodyHtml, and it is not stored.
	 */
	public String getScriptBody() {
		return scriptBody;
	}

	public void setScriptBody(String scriptBody) {
		this.scriptBody = scriptBody;
	}

	public String getHarFileUrl() {
		return harFileUrl;
	}

	public void setHarFileUrl(String harFileUrl) {
		this.harFileUrl = harFileUrl;
	}

	public String getLogFileUrl() {
		return logFileUrl;
	}

	public void setLogFileUrl(String logFileUrl) {
		this.logFileUrl = logFileUrl;
	}

	public String getTransactionFileUrl() {
		return transactionFileUrl;
	}

	public void setTransactionFileUrl(String transactionFileUrl) {
		this.transactionFileUrl = transactionFileUrl;
	}

	public List<TestScriptValidationResult> getValidationResults() {
		return validationResults;
	}

	public void setValidationResults(
			List<TestScriptValidationResult> validationResults) {
		this.validationResults = validationResults;
	}

	public int getMaxTotalTimeOverride() {
		return maxTotalTimeOverride;
	}

	public void setMaxTotalTimeOverride(int maxTotalTimeOverride) {
		this.maxTotalTimeOverride = maxTotalTimeOverride;
	}

	/**
	 * Assigned by Morphia on save; getTestScriptId pairs it with a version id, so it is null in
	 * that pair for an unsaved script.
	 */
	@Id private String id;
	@NotNull @Indexed private String accountId;
	@NotNull private String name;
	private String description;
	/**
	 * Starts as Undetermined, so getDisplayName shows "(Undetermined)" until a type is set.
	 */
	private TestScriptType scriptType = TestScriptType.Undetermined;
	private TestScriptValidationState validationState;
	private boolean validationBypassed;
	private Date lastValidated;
	private Date lastValidationAttempted;
	private List<TestScriptValidationResult> validationResults;
	// Runtime properties of the script.
	private long numRequests;
	private long pageViews;
	private long stepCount;
	private long txTime;
	// Does this script have a screenshot file?
	private boolean hasScreenshot;
	// Does this script have a screenvideo file?
	private boolean hasScreenVideo;
	// Is a log file available?
	private boolean logFileAvailable;
	// Is a HAR file available?
	private boolean harFileAvailable;
	// Is a transaction file available?
	private boolean transactionFileAvailable;
	private int maxBps;
	private Date created;
	private boolean deleted;
	@Transient private String versionId;
	@Transient private TestScriptFormat format;
	@Transient private String scriptBody; // No indexing
	/**
	 * Persisted bodies, one per format; which one is served is decided per request by
	 * prepareForSerialization.
	 */
	private String scriptBodyJavaScript; // No indexing
	private String scriptBodyHtml;
	// Has the actual script been uploaded, or just it's metadata?
	private boolean scriptUploaded;
	@Transient private String screenshotUrl;
	@Transient private String screenVideoUrl;
	@Transient private String harFileUrl;
	@Transient private String logFileUrl;
	@Transient private String transactionFileUrl;
	private int scriptExecutionTimeout;
	/**
	 * The field type is the Deque interface, so Morphia is told to build a LinkedList when
	 * loading, the same class addNewVersion creates.
	 */
	@Embedded(concreteClass=LinkedList.class)
	private Deque<TestScriptVersionInfo> versionHistory;
	private Set<String> tags;
	private Set<TestScriptFormat> availableFormats;
	private int maxBpsOverride;
	private int maxTotalTimeOverride;
	/**
	 * Counts are not persisted and stay 0 after loading until a caller sets them.
	 */
	@Transient private int monitorCount;
	@Transient private int loadTestCount;
	private boolean updateMonitors;
	private boolean regOptIn;
	
	/**
	 * Creates the set on first use; adding a format already present leaves the set unchanged.
	 */
	public void addAvailableFormat(TestScriptFormat format) {
		if(availableFormats == null) {
			availableFormats = new HashSet<TestScriptFormat>();
		}
		availableFormats.add(format);
	}
	
	/**
	 * Creates the set on first use; as a HashSet, a duplicate tag is stored once.
	 */
	public void addTag(String tag) {
		if(tags == null) {
			tags = new HashSet<String>();
		}
		tags.add(tag);
	}
	
	/**
	 * Does nothing when no tag was ever added, so removing from an untagged script is allowed.
	 */
	public void removeTag(String tag) {
		if(tags != null) {
			tags.remove(tag);
		}
	}
	
	/**
	 * Inserts at the head so the deque runs newest to oldest: adding v1 then v2 gives [v2, v1],
	 * making v2 newest and v1 oldest.
	 */
	public void addNewVersion(TestScriptVersionInfo versionInfo) {
		if(versionHistory == null) {
			versionHistory = new LinkedList<TestScriptVersionInfo>();
		}
		versionHistory.addFirst(versionInfo);
	}
	
	/**
	 * Returns true when the state changed, which tells the caller there is something to save;
	 * currently its only step is the timeout check.
	 */
	@JsonIgnore
	public boolean runUpdate() {
		return runValidationTimeoutCheck();
	}
	
	/**
	 * Marks the script as timed out if it has been validating, processing
	 * or uploading for longer than the validation timeout.
	 *
	 * @return true if the validation state was changed
	 */
	@JsonIgnore
	public boolean runValidationTimeoutCheck() {
		// A script with no validation state yet can never time out.
		if(validationState == null) return false;
		// Only these three in-progress states can time out; CONVERTING and every finished state
		// are left as they are.
		if(validationState.equals(TestScriptValidationState.VALIDATING) || validationState.equals(TestScriptValidationState.PROCESSING) || validationState.equals(TestScriptValidationState.UPLOADING)) {
			// The cutoff is now minus the timeout: with an attempt at time t and a 300 second
			// timeout, a check at t+299s gives cutoff t-1s, which is not after t, so the state
			// stays; a check at t+301s gives cutoff t+1s, so the state becomes TIMED_OUT.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, -DEFAULT_SCRIPT_VALIDATION_TIMEOUT);
			// Date.after throws NullPointerException on a null argument, so
			// lastValidationAttempted must be set for in-progress scripts.
			if(c.getTime().after(this.lastValidationAttempted)) {
				setValidationState(TestScriptValidationState.TIMED_OUT);
				return true;
			}
		}
		return false;
	}
	
	@JsonIgnore
	public TestScriptVersionInfo getNewestVersion() {
		// Returns null both when there is no history and when the deque is empty, since peekFirst
		// returns null on an empty deque.
		return(versionHistory == null ? null : versionHistory.peekFirst());
	}
	
	@JsonIgnore
	public TestScriptVersionInfo getOldestVersion() {
		// The tail of the deque is the first version ever added.
		return(versionHistory == null ? null : versionHistory.peekLast());
	}
	
	/**
	 * The newest history entry takes precedence over the transient versionId, so setting versionId
	 * has no effect here while history exists.
	 */
	@JsonIgnore
	public TestScriptId getTestScriptId() {
		if(getNewestVersion() != null) {
			return(new TestScriptId(id, getNewestVersion().getVersionId()));
		} else {
			return(new TestScriptId(id, versionId));
		}
	}
		
	/**
	 * For name "Checkout" and type VirtualUser this yields "Checkout (VirtualUser)"; a null name
	 * shows as "null".
	 */
	@JsonIgnore
	public String getDisplayName() {
		return(name + " (" + scriptType + ")");
	}

	/**
	 * Based upon the parameter `format`, choose the appropriate script
	 * body to serialize.
	 *
	 * @param format The preferred TestScriptFormat
	 */
	public void prepareForSerialization( TestScriptFormat format ) {
		// HTML is served only when it is both requested and listed in availableFormats; any other
		// request, including null or HTML without an HTML entry, falls back to the JavaScript
		// body.
		if ( format == TestScriptFormat.HTML &&
				availableFormats != null &&
				availableFormats.contains(format) ) {
			this.format = TestScriptFormat.HTML;
			scriptBody = scriptBodyHtml;
		} else {
			this.format = TestScriptFormat.JavaScript;
			scriptBody = scriptBodyJavaScript;
		}
		// Fills versionId only when it is unset, so a version chosen earlier by the caller is
		// kept.
		if(null == versionId && null != getNewestVersion()) {
			versionId = getNewestVersion().getVersionId();
		}
	}
	
	/**
	 * Linear scan from newest to oldest that returns the first match or null; the history must be
	 * non-null, and an entry with a null versionId throws NullPointerException on equals.
	 */
	public TestScriptVersionInfo findVersionInfo(String versionId)  {
		for(TestScriptVersionInfo versionInfo : versionHistory) {
			if(versionInfo.getVersionId().equals(versionId)) {
				return(versionInfo);
			}
		}
		return(null);
	}

	/**
	 * Same scan as findVersionInfo, but a missing version throws RuntimeException instead of
	 * returning null.
	 */
	public TestScriptVersionInfo getVersion(String versionId)  {
		// Scan the version history list and find the one that matches
		for(TestScriptVersionInfo versionInfo : versionHistory) {
			if(versionInfo.getVersionId().equals(versionId)) {
				return(versionInfo);
			}
		}
		// Fail if we have reached this point
		throw new RuntimeException("Did not find Testscript VersionInfo for version " + versionId);
	}

	public int getMaxBpsOverride() {
		return maxBpsOverride;
	}

	public void setMaxBpsOverride(int maxBpsOverride) {
		this.maxBpsOverride = maxBpsOverride;
	}

	/**
	 * Creates the list on first use and keeps results in the order they were added, duplicates
	 * included.
	 */
	public void addValidationResult(
			TestScriptValidationResult validationResult) {
		if(validationResults == null) {
			validationResults = new ArrayList<TestScriptValidationResult>();
		}
		validationResults.add(validationResult);
	}


	public int getMonitorCount() {
		return monitorCount;
	}
	
	public void setMonitorCount(int monitorCount) {
		this.monitorCount = monitorCount;
	}

	public int getLoadTestCount() {
		return(this.loadTestCount);
	}

	public void setLoadTestCount(int loadTestCount) {
		this.loadTestCount = loadTestCount;
	}

	/**
	 * Persisted flag, unlike the transient monitor and load test counts above it.
	 */
	public boolean isUpdateMonitors() {
		return updateMonitors;
	}
	
	public void setUpdateMonitors(boolean updateMonitors) {
		this.updateMonitors = updateMonitors;
	}

	public boolean isRegOptIn() {
		return regOptIn;
	}

	public void setRegOptIn(boolean regOptIn) {
		this.regOptIn = regOptIn;
	}

}
