/*
 * Unchecked exception that carries the REST errors behind a failure next to its message and
 * optional cause; getErrors returns the list as given.
 */
package biz.teldeno.webmetrics.core.api;

import java.util.List;

public class ServerException extends RuntimeException {

    private List<RestError> errors;

    public ServerException(String message, List<RestError> errors) {
        super(message);
        this.errors = errors;
    }

    public ServerException(String message, List<RestError> errors, Throwable t) {
        super(message, t);
        this.errors = errors;
    }

    public List<RestError> getErrors() {
        return errors;
    }

}
