package biz.teldeno.webmetrics.core.api;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * Enumeration of all standard error codes.
 */
public enum RestErrorCode {

    // Error codes common to all REST services
    MissingParameter("GENERIC-1", "Missing parameter", 400), ServiceException(
                    "GENERIC-2", "An unexpected exception has occurred", 500), NotMultipartContent(
                    "GENERIC-3", "HTTP body must contain multipart content", 400), InvalidParameter("GENERIC-4",
                    "Invalid parameter value", 400), UnknownException(
                    "GENERIC-5", "Unknown cause", 500), 
	DeleteScriptNotAuthorized(
                    "TESTSCRIPT-1", "Not authorized to delete script", 403),
	ScriptDoesNotExist(
                    "TESTSCRIPT-2", "Script does not exist", 404),					
	ReadScriptNotAuthorized(
                    "TESTSCRIPT-3", "Not authorized to read script", 403), 
	CreateScriptNotAuthorized(
                    "TESTSCRIPT-4", "Not authorized to create script", 403), 
	UpdateScriptNotAuthorized(
                    "TESTSCRIPT-5", "Not authorized to update script", 403), 
	UnableToInitiateValidation(
                    "TESTSCRIPT-6", "Unable to initiate script validation", 500), 
	MissingHumanFeedbackInstructions(
                    "LOADTESTING-1", "Missing human feedback instructions", 400), 
	TooManyLoadTestParts(
                    "LOADTESTING-2", "Too many load test parts", 400),
	/**
	 * Values are an identifier, a human message and the HTTP status the error implies.
	 */
	SumOfScriptPercentagesInvalid(
                    "LOADTESTING-3", "Sum of script percentages must equal 100%", 400),			
	/**
	 * This failure maps to 400, not 500, even though the alert policy script is what failed.
	 */
	AlertPolicyDidNotRun(
                    "ALERT-1", "Unable to run alert policy script", 400),
	AlertPolicyNotFound(
                    "ALERT-2", "Unable to find the alert policy", 404);
	
    private String code;
    private String meaning;
    private int httpStatus;

    /**
     * The HTTP status given here is only stored; RestError decides whether it is used.
     */
    private RestErrorCode(final String code, final String meaning, final int httpStatus) {
        this.code = code;
        this.meaning = meaning;
        this.httpStatus = httpStatus;
    }

    /**
     * Returns a string that uniquely identifies the error. This field exists to
     * differentiate errors for programmatic consumers of the REST service,
     * unlike the enumerator name which exists for programmatic consumers
     * of the raw Java API. This value returned from this function should
     * not be changed.
     * 
     * @return a unique identifier for the program to use (vs the message to use)
     */
    @JsonValue
    public String code() {
        return code;
    }

    /**
     * Returns a brief description of the error for a human to read.
     */
    public String meaning() {
        return meaning;
    }

    /**
     * The HTTP status this code implies, for example 404 for ScriptDoesNotExist.
     */
    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String toString() {
        return code();
    }

}
