// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.exception;

/**
 * The sign-in server could not be reached or answered with an error.
 * Unchecked: the security code declares it on an override of an interface method that does not.
 */
public class OperationFailedException extends RuntimeException {

    /**
     * The library's class is a checked exception.
     */
    public OperationFailedException(String message) {
        super(message);
    }
}
