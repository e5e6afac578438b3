package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

/**
 * One part of a load test's schedule: how long it lasts, the users it reaches and whether it ramps
 * or holds.
 */
public class LoadTestPart implements Serializable {

    /**
     * In minutes.
     */
    private int duration;
    /**
     * The users reached by the end of the part. A later ramp climbs to it from the previous part's
     * maximum, as LoadTestTest shows.
     */
    private int maxUsers;
    private LoadTestPartType type;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public LoadTestPartType getType() {
        return type;
    }

    public void setType(LoadTestPartType type) {
        this.type = type;
    }
}
