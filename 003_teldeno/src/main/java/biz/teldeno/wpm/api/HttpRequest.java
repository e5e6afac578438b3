package biz.teldeno.wpm.api;

import org.mozilla.javascript.NativeObject;

/**
 * An HTTP request that a script builds up and then sends with execute.
 */
public interface HttpRequest {

    /**
     * Adds a header without replacing any existing one of the same name.
     */
    public void addRequestHeader(String header, String value);
    /**
     * If the header does exist, then replace the first occurrence.
     * Else, add new header.
     *
     * @param header
     * @param value
     */
    public void appendRequestHeader(String header, String value);


    /**
     * Add more than one requests header at once.  Use a JSON
     * JavaScript syntax hash.
     *
     * @param js hash of request headers
     */
    public void addRequestHeaders(NativeObject js);

    /**
     * Should the specify header exist, then remove it from the request.
     * @param headerName
     */
    void removeHeader(String headerName);

    public boolean hasHeader(String headerName);

    public String getUrl();

    public void setVerificationText(String text);

    public void addRequestParameter(String name, String value);


    /**
     * Add more than one request parameter pair at once.  Use a
     * JSON JavaScript syntax hash.  For example, to add the
     * "newbie" parameter:
     *   var x = wpgen.http.request({url: ".../mypage"});
     *   x.addRequestParameters(
     *     { newbie: "yes" , age: "27" }
     *   );
     *
     * @param js hash of name/value pairs
     */
    public void addRequestParameters(NativeObject js);

    /**
     * @param body string or bytes - will be treated literally
     */
    public void setRequestBody(Object body, String contentType, String charset);

    /**
     * Same as the three-argument form, without an explicit content type or charset.
     */
    public void setRequestBody(Object body);

    /**
     * The argument is Base64 text that is decoded into the body bytes.
     */
    public void setRequestBodyAsBase64EncodedBytes(String base64bytes);

    /**
     * Sends the request with the headers, parameters and body set so far.
     */
    public HttpResponse execute();

    /**
     * File uploads go in a multipart body; makeMultiPart requests that form even with no upload.
     */
    public void addFileUpload(String paramName, DataFile file);

    public void addFileUpload(String paramName, DataFile file, String contentType);

    public void makeMultiPart();




}
