/*
 * Holds the caller-supplied fields for creating a test script: URL, script body and format,
 * validation options, name, description, tags, throughput and timeout limits. It is filled either
 * by Jackson through the bean accessors or by set, which maps one field name and string value at a
 * time. set returns true when it recognised the name and false otherwise, so a subclass can try
 * its own names after a false. Unknown JSON properties are ignored during binding. The fields are
 * package-private, so classes in this package can read them directly.
 */
package biz.teldeno.webmetrics.testscripts.web;

import biz.teldeno.webmetrics.core.util.NumberUtils;
import biz.teldeno.webmetrics.testscripts.TestScriptFormat;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateTestScriptRequest {
    String url;
    String scriptBody;
    TestScriptFormat format;
    String validationQueue;
    String validationBrowser;
    String location;
    boolean validationBypassed;
    String name;
    String csrf;
    String description;
    /**
     * Stays null until a tags pair arrives through set or setTags is called, so getTags can return
     * null.
     */
    Set<String> tags;
    boolean excludeThirdParties;
    /**
     * Both int limits stay 0 unless assigned; set parses them with Integer.parseInt.
     */
    int maxBitsPerSecond;
    int executionTimeout;
    boolean updateMonitors;
    boolean regOptIn;


    public boolean set(String fieldName, String value) {
        // defaultString turns a null field name into the empty string, which matches no case and
        // falls to default. A null name therefore returns false instead of throwing
        // NullPointerException from the string switch.
        switch (StringUtils.defaultString(fieldName)) {
        case "url":
            url = value;
            break;
        case "scriptBody":
            scriptBody = value;
            break;
        case "format":
            // An unknown or null format name throws from valueOf rather than returning false.
            format = TestScriptFormat.valueOf(value);
            break;
        case "validationQueue":
            validationQueue = value;
            break;
        case "validationBrowser":
            validationBrowser = value;
            break;
        case "validationBypassed":
            // Boolean flags become true only for "true" ignoring case; any other text, including
            // null, sets them to false.
            validationBypassed = Boolean.parseBoolean(value);
            break;
        case "csrf":
            csrf = value;
            break;
        case "maxBitsPerSecond":
            // A non-numeric, empty or null value throws NumberFormatException out of set, while a
            // negative number such as "-5" is stored as given.
            maxBitsPerSecond = NumberUtils.noNull(Integer.parseInt(value));
            break;
        case "name":
            name = value;
            break;
        case "description":
            description = value;
            break;
        // Each tags pair adds one entry, so repeating the name builds up the set: "a", "b", "a"
        // leaves {a, b}. The set is created on the first tag.
        case "tags":
            if (null == tags) {
                tags = new HashSet<>();
            }
            tags.add(value);
            break;
        case "executionTimeout":
            executionTimeout = NumberUtils.noNull(Integer.parseInt(value));
            break;
        case "excludeThirdParties":
            excludeThirdParties = Boolean.parseBoolean(value);
            break;
        case "updateMonitors":
            updateMonitors = Boolean.parseBoolean(value);
            break;
        case "regOptIn":
            regOptIn = Boolean.parseBoolean(value);
            break;
        // Returning false instead of throwing lets CreateTestScriptInternalRequest.set go on to
        // try its own names.
        default:
            return false;
        }
        return true;
    }


    /**
     * Explicit no-argument constructor, which Jackson uses to create the object before filling it
     * through setters.
     */
    public CreateTestScriptRequest() {
        super();
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getScriptBody() {
        return scriptBody;
    }

    public void setScriptBody(String scriptBody) {
        this.scriptBody = scriptBody;
    }

    public TestScriptFormat getFormat() {
        return format;
    }

    public void setFormat(TestScriptFormat format) {
        this.format = format;
    }

    public String getValidationQueue() {
        return validationQueue;
    }

    public void setValidationQueue(String validationQueue) {
        this.validationQueue = validationQueue;
    }

    public String getValidationBrowser() {
        return validationBrowser;
    }

    public void setValidationBrowser(String validationBrowser) {
        this.validationBrowser = validationBrowser;
    }

    public boolean isValidationBypassed() {
        return validationBypassed;
    }

    public void setValidationBypassed(boolean validationBypassed) {
        this.validationBypassed = validationBypassed;
    }

    public int getMaxBitsPerSecond() {
        return maxBitsPerSecond;
    }

    public void setMaxBitsPerSecond(int maxBitsPerSecond) {
        this.maxBitsPerSecond = maxBitsPerSecond;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCSRF() {
        return csrf;
    }

    public void setCSRF(String csrf) {
        this.csrf = csrf;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the tags
     */
    public Set<String> getTags() {
        // Returns the stored set itself, so changes the caller makes to it show up in this
        // request.
        return tags;
    }

    /**
     * @param tags the tags to set
     */
    public void setTags(Set<String> tags) {
        // Replaces the reference, so later set calls for tags add into the set passed here.
        this.tags = tags;
    }

    public int getExecutionTimeout() {
        return executionTimeout;
    }

    public void setExecutionTimeout(int executionTimeout) {
        this.executionTimeout = executionTimeout;
    }

    public boolean isExcludeThirdParties() {
        return excludeThirdParties;
    }

    public void setExcludeThirdParties(boolean excludeThirdParties) {
        this.excludeThirdParties = excludeThirdParties;
    }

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
