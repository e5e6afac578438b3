// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.model.group;

/**
 * A group on the sign-in server: its name and free-text description.
 */
public class Group {

    private final String name;
    private final String description;

    public Group(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
