package biz.teldeno.webmetrics.agent.api;

/**
 * The outcome of a request that failed before a complete response was read: the agent status
 * code (see {@link WPMStatusCodes}), its reason phrase and the error message.
 */
public class RequestError {

    /**
     * SENTINEL until setStatus is called, so an unset error can be told apart.
     */
    public int statusCode = WPMStatusCodes.SENTINEL;
    public String reasonPhrase;
    public String errorMessage;

    /**
     * The reason phrase is derived from the code, so the two agree.
     */
    public void setStatus(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.reasonPhrase = WPMStatusCodes.getReasonPhrase(statusCode);
        this.errorMessage = errorMessage;
    }
}
