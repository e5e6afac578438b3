// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.model.authentication;

/**
 * A named property of the client's request (such as its forwarded address) that the sign-in
 * server checks a session token against.
 */
public class ValidationFactor {

    private final String name;
    private final String value;

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
