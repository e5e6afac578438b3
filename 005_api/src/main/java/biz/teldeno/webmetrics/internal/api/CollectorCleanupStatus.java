package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

/**
 * Progress flags sent with cleanup heartbeats; every flag starts false.
 */
public class CollectorCleanupStatus implements Serializable {

    /**
     * Overall completion flag, set independently of the three capture and machine flags.
     */
    private boolean done;
    private boolean logsCaptured;
    private boolean databaseCaptured;
    private boolean machinesCompleted;
 
    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isLogsCaptured() {
        return logsCaptured;
    }

    public void setLogsCaptured(boolean logsCaptured) {
        this.logsCaptured = logsCaptured;
    }

    public boolean isDatabaseCaptured() {
        return databaseCaptured;
    }

    public void setDatabaseCaptured(boolean databaseCaptured) {
        this.databaseCaptured = databaseCaptured;
    }

    public boolean isMachinesCompleted() {
        return machinesCompleted;
    }

    public void setMachinesCompleted(boolean machinesCompleted) {
        this.machinesCompleted = machinesCompleted;
    }
}
