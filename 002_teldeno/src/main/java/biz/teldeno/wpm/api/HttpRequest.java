/*
 * Builds a single HTTP request. Headers, parameters or a body, the text to verify, and file
 * uploads are set first; execute then sends the request and returns its response.
 */
package biz.teldeno.wpm.api;

import org.mozilla.javascript.NativeObject;

public interface HttpRequest {

    void addRequestHeader(String name, String value);
    void addRequestHeaders(NativeObject nameValues);

    void setVerificationText(String value);

    void addRequestParameter(String name, String value);
    void addRequestParameters(NativeObject nameValues);

    void setRequestBody(Object body, String charSet, String contentType);
    void setRequestBody(Object body);
    void setRequestBodyAsBase64EncodedBytes(String base64Bytes);

    HttpResponse execute();

    /**
     * do not call this after addRequestParameters(...) or setRequestBody(...)
     * @param paramName
     * @param file
     */
    void addFileUpload(String paramName,
                       File file);

    void addFileUpload(String paramName,
                       File file,
                       String contentType);
}
