package biz.teldeno.wpm.api;

/**
 * The result of one executed request, plus content checks that update the failed checks counter.
 */
public interface HttpResponse {

    /**
     * Returns true when the response content bytes matches that in the verification and false, otherwise.
     */
    public boolean isContentMatched();

    /**
     * Timing and transfer details for the object that was fetched.
     */
    public TransactionStepObject getInfo();

    public String getBody();

    public String getCharSet();

    public String getContentType();

    public String getErrorMessage();

    /**
     * Returns a single value; use getHeaders when a header may appear more than once.
     */
    public String getHeader(String name);

    public String[] getHeaders(String name);

    public HttpHeader[] getAllHeaders();

    public String getUrl();

    public int getStatusCode();

    public String getStatusText();

    /**
     * Searches for the string before the same string is encountered.
     * If it is encountered, it simply logs the encounter as it expects it to be there.
     * If it is not encountered, it logs it and therefore affects the failed checks counter,
     * which is seen from the contents of the dry run response.
     * @param searchText
     */
    public void searchString(String searchText);

    /**
     * This is opposite of searchString. It searches for a failure message. For instance,
     * if the content of the page is “invalid user/password” you will want to search for that
     * string before it occurs as it would flag a failure to authenticate.
     * If it is encountered, it simply logs the encounter as it expects it to be there.
     * If it is not encountered  then it logs that and therefore adds it to the failed checks counter.
     *
     * @param searchText
     */
    public void errorString(String searchText);

    /**
     * Searches for the string or a regular expression depending on how you call this method.
     * It searches for a positive check like searchString does.
     *
     * @param verificationRegex
     */
    public void searchStringRegex(String verificationRegex);

    /**
     * Searches for the string or a regular expression depending on how you call this method.
     * It searches for a negative check like errorString does.
     *
     * @param verificationRegex
     */
    public void errorStringRegex(String verificationRegex);
}
