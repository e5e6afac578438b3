/*
 * Adds the 429 Too Many Requests code to Apache HttpCore's status constants.
 */
package biz.teldeno.webmetrics.core.util;

import org.apache.http.HttpStatus;

public interface ExtendedHttpStatus extends HttpStatus {

    /**
     * HTTP/1.1 429 Too Many Requests
     */
    static final int SC_TOO_MANY_REQUESTS = 429;

}
