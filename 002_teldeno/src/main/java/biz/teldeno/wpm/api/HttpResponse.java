package biz.teldeno.wpm.api;

/**
 * Result of a request. getErrorMessage reports failures, while the status and timing details live
 * in getInfo().
 */
public interface HttpResponse {

    /**
     * True when the response body contains the verification text given for the request.
     */
    boolean isContentMatched();

    /**
     * @return TransactionStepObject containing details of the http request & response.
     * The object is not yet logged and can be updated or ignored.
     */
    TransactionStepObject getInfo();

    String getBody();

    String getCharSet();

    String getContentType();

    String getErrorMessage();

    /**
     * Returns the value of the named response header.
     */
    String getHeader(String name);

}
