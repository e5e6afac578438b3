// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.exception;

/**
 * The application may not perform the request on the sign-in server.
 * Unchecked: the security code declares it on an override of an interface method that does not.
 */
public class ApplicationPermissionException extends RuntimeException {

    /**
     * The library's class is a checked exception.
     */
    public ApplicationPermissionException(String message) {
        super(message);
    }
}
