package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

/**
 * Keeps track of machine metadata.
 */
public class MachineConfiguration implements Serializable {

    /**
     * Immutable once constructed, since there are no setters.
     */
    private String machineId;
    /**
     * Records the running flag as it was when the object was built; it is never refreshed.
     */
    private boolean running;
    private String privateDns;
    private String publicDns;
    
    public MachineConfiguration(String machineId, boolean running, String privateDns, String publicDns) {
        this.machineId = machineId;
        this.running = running;
        this.privateDns = privateDns;
        this.publicDns = publicDns;
    }

    public String getMachineId() {
        return machineId;
    }

    public boolean isRunning() {
        return running;
    }

    public String getPrivateDns() {
        return privateDns;
    }

    public String getPublicDns() {
        return publicDns;
    }    
}
