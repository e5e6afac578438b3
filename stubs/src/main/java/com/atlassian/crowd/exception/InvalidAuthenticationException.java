// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.exception;

/**
 * The sign-in server refused the token, the credentials or the application.
 * Unchecked: the security code declares it on an override of an interface method that does not.
 */
public class InvalidAuthenticationException extends RuntimeException {

    /**
     * The library's class is a checked exception.
     */
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
