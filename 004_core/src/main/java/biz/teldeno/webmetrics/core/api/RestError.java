package biz.teldeno.webmetrics.core.api;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One error of a REST response: a code for programs, a message for people, an optional extension
 * with detail, and the HTTP status it implies (null when it implies none).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RestError {

    private String code;
    private String message;
    private String extension;
    /**
     * An Integer so that a missing status is null, and NON_NULL then leaves it out of the JSON.
     */
    private Integer statusCode;

    public RestError() {
    }

    /**
     * Errors built without a code enum or an int carry no status.
     */
    public RestError(String code, String message) {
        this(code, message, null, null);
    }

    public RestError(String code, String message, String extension) {
        this(code, message, extension, null);
    }

    public RestError(String code, String message, String extension, int statusCode) {
        // Integer.valueOf selects the private constructor. Passing the int would resolve to this
        // constructor itself.
        this(code, message, extension, Integer.valueOf(statusCode));
    }

    public RestError(String code, String message, int statusCode) {
        this(code, message, null, Integer.valueOf(statusCode));
    }

    /**
     * Errors made from a standard code carry that code's HTTP status.
     */
    public RestError(RestErrorCode code, String message) {
        this(code.code(), message, null, code.getHttpStatus());
    }

    public RestError(RestErrorCode code, String message, String extension) {
        this(code.code(), message, extension, code.getHttpStatus());
    }

    private RestError(String code, String message, String extension, Integer statusCode) {
        this.code = code;
        this.message = message;
        this.extension = extension;
        this.statusCode = statusCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Setting null removes the status from the serialised error.
     */
    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
}
