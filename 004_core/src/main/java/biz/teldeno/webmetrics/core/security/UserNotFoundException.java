package biz.teldeno.webmetrics.core.security;

/**
 * Exception for when a User is not found in the given context
 *
 *
 */
public class UserNotFoundException extends Exception {

    private static final long serialVersionUID = 5492042966179573938L;

    /**
     * The message should say which user lookup failed.
     */
    public UserNotFoundException(String s) {
        super(s);
    }
}
