// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.model.user;

/**
 * A user with the details the sign-in server holds about it.
 */
public class UserWithAttributes extends User {

    private final String emailAddress;
    private final String firstName;
    private final String lastName;

    public UserWithAttributes(String name, String emailAddress, String firstName, String lastName) {
        super(name);
        this.emailAddress = emailAddress;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
