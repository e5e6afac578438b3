package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

/**
 * Keeps track of the expected capacity of requested agents.
 */
public class AgentRequestResults implements Serializable {

    private int expectedNewUsers;

    public void addExpectedUsers(int expectedUsers) {
        // Accumulates rather than replaces, so each call adds to the capacity counted so far.
        this.expectedNewUsers += expectedUsers;
    }

    public int getExpectedNewUsers() {
        return expectedNewUsers;
    }
}
