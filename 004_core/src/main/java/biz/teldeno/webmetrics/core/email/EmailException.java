package biz.teldeno.webmetrics.core.email;

/**
 * Thrown by Email.send when the message could not be built or sent.
 */
public class EmailException extends Exception {

    public EmailException(String message) {
        super(message);
    }

    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
