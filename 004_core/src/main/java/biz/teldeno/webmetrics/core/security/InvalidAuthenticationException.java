/*
 * Checked error for a missing, invalid or expired token, or for a user without privileges.
 */
package biz.teldeno.webmetrics.core.security;

public class InvalidAuthenticationException extends Exception {

    private static final long serialVersionUID = 7761036700056835955L;

    public InvalidAuthenticationException(String message) {
        super(message);
    }

}
