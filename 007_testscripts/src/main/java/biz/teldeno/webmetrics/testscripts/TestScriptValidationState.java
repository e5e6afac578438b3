package biz.teldeno.webmetrics.testscripts;

/**
 * runValidationTimeoutCheck treats PROCESSING, VALIDATING and UPLOADING as in-progress states and
 * may turn them into TIMED_OUT.
 */
public enum TestScriptValidationState {

	/** Never been run through validation */
	NEVER,
	/** User has decided to bypass checking for validation issues */
	BYPASSED,
	/** The test script is being processed */
	PROCESSING,
	/** The test script is in the process of being validated */
	VALIDATING,
	/** The script has been validated */
	VALID,
	/** The script failed validation */
	INVALID,
	/** The script succeeded partially but did not complete */
	PARTIAL,
	/** The script is being converted between Virtual/RealBrowser User types **/
	CONVERTING,
	/** One or more of the necessary data files for the script conversion are missing **/
	FILES_MISSING,
	/** The script itself is being uploaded **/
	UPLOADING,
	/** The script failed validation due to internal issues */
	ERROR,
	/** The script timed out during validation */
	TIMED_OUT,
	
}
