/*
 * Carries the settings for one script validation job as JSON bound by Jackson: script identity,
 * type and text, data files, a bandwidth cap, client certificate file, browser, timeouts, account
 * and which artifacts to store. Only fields marked @JsonProperty are read and written, so the
 * plain accessors and the isStore* queries never become JSON properties. The isStore* methods
 * answer from the nested StoreSettings and fall back to true when it is null.
 */
package biz.teldeno.webmetrics.runner.api;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With accessor detection off, Jackson binds only the annotated fields; otherwise the isStore*
 * methods would show up as extra JSON properties.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class ValidationJobRequest extends JobRequest {

    @JsonProperty("script_id")
    protected String scriptId;

    @JsonProperty("script_type")
    protected String scriptType;

    @JsonProperty
    protected Set<String> files;

    /**
     * Stays -1 when the JSON has no max_bits_per_second key.
     */
    @JsonProperty("max_bits_per_second")
    protected int maxBitsPerSecond = -1;

    @JsonProperty("ssl_client_cert_file")
    protected String sslClientCertFile;

    @JsonProperty
    protected String script;

    @JsonProperty
    protected String browser;

    /**
     * Bound to the JSON key "timeouts", not to the field name.
     */
    @JsonProperty("timeouts")
    protected TimeoutSettings timeoutSettings;

    @JsonProperty("account_id")
    protected String accountId;

    /**
     * Starts non-null, so a request whose JSON has no "store" key uses the StoreSettings defaults;
     * only an explicit null makes the isStore* methods fall back to true.
     */
    @JsonProperty("store")
    protected StoreSettings storeSettings = new StoreSettings();

    /**
     * Creates the set on first use; being a HashSet, adding the same name twice keeps one entry
     * and insertion order is not kept.
     */
    public void addFile(String file) {
        if (files == null) {
            files = new HashSet<String>();
        }

        files.add(file);
    }

    public Set<String> getFiles() {
        return files;
    }

    /**
     * Replaces the set outright; a later addFile adds to whatever set was given here.
     */
    public void setFiles(Set<String> files) {
        this.files = files;
    }

    public TimeoutSettings getTimeoutSettings() {
        return timeoutSettings;
    }

    public void setTimeoutSettings(TimeoutSettings timeoutSettings) {
        this.timeoutSettings = timeoutSettings;
    }

    public int getMaxBitsPerSecond() {
        return maxBitsPerSecond;
    }

    public void setMaxBitsPerSecond(int maxBitsPerSecond) {
        this.maxBitsPerSecond = maxBitsPerSecond;
    }

    public String getSslClientCertFile() {
        return sslClientCertFile;
    }

    public void setSslClientCertFile(String sslClientCertFile) {
        this.sslClientCertFile = sslClientCertFile;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script){
        this.script = script;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId){
        this.scriptId = scriptId;
    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType){
        this.scriptType = scriptType;
    }

    public void setAccountId(String accountId){
        this.accountId = accountId;
    }

    public String getAccountId(){
        return this.accountId;
    }


    /**
     * Returns true when no StoreSettings is present; the other isStore* methods repeat this
     * pattern for their own flag.
     */
    public boolean isStoreHAR() {
        if(storeSettings == null) {
            // default anything we weren't told about as true
            return true;
        }
        return storeSettings.isStoreHAR();
    }

    public boolean isStoreBrowserSnapshots() {
        if(storeSettings == null) {
            // default anything we weren't told about as true
            return true;
        }
        return storeSettings.isStoreBrowserSnapshots();
    }

    public boolean isStoreBrowserVideo() {
        if(storeSettings == null) {
            // default anything we weren't told about as true
            return true;
        }
        return storeSettings.isStoreBrowserVideo();
    }

    public boolean isStoreHeaders() {
        if(storeSettings == null) {
            // default anything we weren't told about as true
            return true;
        }
        return storeSettings.isStoreHeaders();
    }

    public boolean isStoreDOM() {
        if(storeSettings == null) {
            // default anything we weren't told about as true
            return true;
        }
        return storeSettings.isStoreDOM();
    }

    public boolean isStoreWMLogs() {
        if(storeSettings == null) {
            // default anything we weren't told about as true
            return true;
        }
        return storeSettings.isStoreWMLogs();
    }
}
