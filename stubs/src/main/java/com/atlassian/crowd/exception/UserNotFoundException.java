// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.exception;

/**
 * No such user on the sign-in server.
 * Unchecked: the security code declares it on an override of an interface method that does not.
 */
public class UserNotFoundException extends RuntimeException {

    /**
     * The library's class is checked.
     */
    public UserNotFoundException(String message) {
        super(message);
    }
}
