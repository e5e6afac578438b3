package biz.teldeno.webmetrics.core.security;

/**
 * Exception for when an operation fails
 *
 */
public class OperationFailedException extends Exception {
    /**
     * Carries no message or cause of its own.
     */
    private static final long serialVersionUID = 6702474781021492503L;
}
