// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.model.user;

/**
 * A user on the sign-in server, known by its user name.
 */
public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
