/*
 * Extends the create-test-script request with account, script type, validation state, counters and
 * timestamps. It is filled either by Jackson through the bean accessors or one name/value pair at
 * a time through set. Each pair goes to the parent's set first, and this class checks its own
 * names only when the parent reports the name as unknown. A name known to both classes is
 * therefore always taken by the parent.
 */
package biz.teldeno.webmetrics.testscripts.web;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;
import biz.teldeno.webmetrics.core.util.NumberUtils;
import biz.teldeno.webmetrics.testscripts.TestScriptType;
import biz.teldeno.webmetrics.testscripts.TestScriptValidationState;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Request to create a test script, including internal only fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateTestScriptInternalRequest extends CreateTestScriptRequest {
    private String accountId;
    private TestScriptType scriptType;
    /**
     * A fresh request starts in state NEVER and, below, with validateOnSave true; set and the
     * setters overwrite these defaults.
     */
    private TestScriptValidationState validationState = TestScriptValidationState.NEVER;

    private long numRequests;
    private long pageViews;
    private long numSteps;
    private boolean validateOnSave = true;

    private Date created;
    private Date lastValidated;

    @Override
    public boolean set(String fieldName, String value) {
        // Returns true as soon as the parent accepts the name; only otherwise are this class's
        // names tried, and false means neither class knows it.
        if (!super.set(fieldName, value)) {
            if ("accountId".equals(fieldName)) {
                accountId = value;
            } else if ("scriptType".equals(fieldName)) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant
                // and NullPointerException for null, so a bad value aborts set instead of
                // returning false.
                scriptType = TestScriptType.valueOf(value);
            } else if ("validationState".equals(fieldName)) {
                validationState = TestScriptValidationState.valueOf(value);
            } else if ("numRequests".equals(fieldName)) {
                // Integer.parseInt limits these long fields to the int range when filled through
                // set: "3000000000" throws NumberFormatException though setNumRequests could hold
                // it, and a null or blank value throws too.
                numRequests = NumberUtils.noNull(Integer.parseInt(value));
            } else if ("pageViews".equals(fieldName)) {
                pageViews = NumberUtils.noNull(Integer.parseInt(value));
            } else if ("numSteps".equals(fieldName)) {
                numSteps = NumberUtils.noNull(Integer.parseInt(value));
            } else if ("validateOnSave".equals(fieldName)) {
                // parseBoolean yields true only for "true" in any letter case; null or "yes" gives
                // false.
                validateOnSave = Boolean.parseBoolean(value);
            } else return false;
        }
        return true;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public TestScriptType getScriptType() {
        return scriptType;
    }

    public void setScriptType(TestScriptType scriptType) {
        this.scriptType = scriptType;
    }

    public TestScriptValidationState getValidationState() {
        return validationState;
    }

    public void setValidationState(TestScriptValidationState validationState) {
        this.validationState = validationState;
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

    public long getNumSteps() {
        return numSteps;
    }

    public void setNumSteps(long numSteps) {
        this.numSteps = numSteps;
    }

    public boolean isValidateOnSave() {
        return validateOnSave;
    }

    public void setValidateOnSave(boolean validateOnSave) {
        this.validateOnSave = validateOnSave;
    }

    /**
     * Jackson writes created through ISO8601DateFormatter and reads it through
     * ISO8601DateDeserializer on the setter; lastValidated is handled the same way.
     */
    @JsonSerialize(using = ISO8601DateFormatter.class)
    public Date getCreated() {
        return created;
    }

    @JsonDeserialize(using = ISO8601DateDeserializer.class)
    public void setCreated(Date created) {
        this.created = created;
    }

    @JsonSerialize(using = ISO8601DateFormatter.class)
    public Date getLastValidated() {
        return lastValidated;
    }

    @JsonDeserialize(using = ISO8601DateDeserializer.class)
    public void setLastValidated(Date lastValidated) {
        this.lastValidated = lastValidated;
    }
}
