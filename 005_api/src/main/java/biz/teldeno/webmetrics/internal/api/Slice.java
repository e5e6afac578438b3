package biz.teldeno.webmetrics.internal.api;

import biz.teldeno.webmetrics.agent.api.BaseTransactionStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An aggregation of various elements around the agents used collect all of the statistics associated
 * with a given time slice. This object is serializable so it can be passed back to the cloud.
 */
public class Slice implements Serializable, Comparable {

    private long loadTestId;
    private Date timeSlice;
    private long bytes;
    private int activeUsers;
    private int totalTxsRan;
    private int totalTxsFailed;
    private List<SliceScript> scripts;
    private List<SliceServer> servers;
    
    /**
     * Leaves the script and server lists null; the add methods create them lazily.
     */
    public Slice() {
        
    }
    
    /**
     * The time is rounded down to a 10-second bucket, so 12:00:17.450 becomes 12:00:10.000.
     */
    public Slice(Date timeSlice) {
        this.timeSlice = timeSlice;

        // round down to ten seconds
        roundTimeDown(10);

        this.scripts = new ArrayList<SliceScript>();
        this.servers = new ArrayList<SliceServer>();
    }
        
    public long getLoadTestId() {
        return loadTestId;
    }

    public void setLoadTestId(long loadTestId) {
        this.loadTestId = loadTestId;
    }

    public Date getTimeSlice() {
        return timeSlice;
    }

    public void setTimeSlice(Date timeSlice) {
        this.timeSlice = timeSlice;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public int getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(int activeUsers) {
        this.activeUsers = activeUsers;
    }

    public int getTotalTxsRan() {
        return totalTxsRan;
    }

    public void setTotalTxsRan(int totalTxsRan) {
        this.totalTxsRan = totalTxsRan;
    }

    public int getTotalTxsFailed() {
        return totalTxsFailed;
    }

    public void setTotalTxsFailed(int totalTxsFailed) {
        this.totalTxsFailed = totalTxsFailed;
    }

    public List<SliceScript> getScripts() {
        return scripts;
    }

    public void setScripts(List<SliceScript> scripts) {
        this.scripts = scripts;
    }
    
    public void addScript(SliceScript sliceScript) {
        if(this.scripts == null) {
            this.scripts = new ArrayList<SliceScript>();
        }
        
        this.scripts.add(sliceScript);
    }

    public List<SliceServer> getServers() {
        return servers;
    }

    public void setServers(List<SliceServer> servers) {
        this.servers = servers;
    }

    public void addServer(SliceServer sliceServer) {
        if(this.servers == null) {
            this.servers = new ArrayList<SliceServer>();
        }

        this.servers.add(sliceServer);
    }
    
    /**
     * Throws NullPointerException if the lists are null, as after the no-arg constructor.
     */
    public void compute() {
        for(SliceScript script : scripts) {
            script.compute();
        }
        
        for(SliceServer server : servers) {
            server.compute();
        }

        // The totals are rebuilt from the scripts alone; server data does not feed them.
        bytes = 0;
        totalTxsRan = 0;
        totalTxsFailed = 0;
        for(SliceScript script : scripts) {
            bytes += script.getBytes();
            totalTxsRan += script.getTotalTxsRan();
            totalTxsFailed += script.getTotalTxsFailed();
        }
        
    }
    
    /**
     * The incoming slice's counters are added without checking that its time slice matches this
     * one.
     */
    public void merge(Slice slice) {
        bytes += slice.bytes;
        totalTxsRan += slice.totalTxsRan;
        totalTxsFailed += slice.totalTxsFailed;

        List<SliceScript> newScriptsToAdd = new ArrayList<SliceScript>();
        // Scripts are matched by load test script id and servers by host.
        for(SliceScript script : slice.getScripts()) {
            SliceScript sourceScript = findScript(script.getLoadTestScriptId());
            if(sourceScript != null) {
                sourceScript.merge(script);
            } else {
                // this must be added AFTER the foreach loop or we will throw a ConcurrentModificationException
                newScriptsToAdd.add(script);
            }
        }

        for(SliceScript script : newScriptsToAdd) {
            addScript(script);
        }

        List<SliceServer> newServersToAdd = new ArrayList<SliceServer>();
        for(SliceServer server : slice.getServers()) {
            SliceServer sourceServer = findServer(server.getHost());
            if(sourceServer != null) {
                sourceServer.merge(server);
            } else {
                // this must be added AFTER the foreach loop or we will throw a ConcurrentModificationException
                newServersToAdd.add(server);
            }
        }

        for(SliceServer server : newServersToAdd) {
            addServer(server);
        }
    }

    public void merge(SliceScript script) {
        SliceScript sourceScript = findScript(script.getLoadTestScriptId());
        if(sourceScript != null) {
            sourceScript.merge(script);
        } else {
            // Adds directly to the list, so this needs the list to exist already, unlike
            // addScript.
            scripts.add(script);
        }
    }

    public void merge(SliceServer server) {
        SliceServer sourceServer = findServer(server.getHost());
        if(sourceServer != null) {
            sourceServer.merge(server);
        } else {
            // Adds directly to the list, so this needs the list to exist already, unlike
            // addServer.
            servers.add(server);
        }
    }

    /**
     * Each transaction counts as one run, plus one failure if it did not succeed.
     */
    public void merge(Transaction tx) {
        bytes += tx.getBytes();
        totalTxsRan++;
        if(!tx.isSuccess()) { totalTxsFailed++; }

        // As a single transaction, its active time is the average transaction time.
        SliceScript newScript = new SliceScript(tx.getBytes(), tx.getTimeActive(), 1, tx.isSuccess() ? 0 : 1);
        newScript.setLoadTestScriptId(tx.getScriptId());

        for(Iterator<? extends BaseTransactionStep> iterator = tx.getSteps().iterator(); iterator.hasNext();) {
            BaseTransactionStep step = iterator.next();

            // in a failed transaction only the last step is counted as failed
            boolean successfulStep = true;
            // A step is failed only when the transaction failed and the step is the last one.
            if(!tx.isSuccess() && !iterator.hasNext()) { successfulStep = false; }

            newScript.addStep(new SliceScriptStep(step.getStep(), 1, step.getTimeActive(), successfulStep ? 0 : 1));
        }

        SliceScript script = findScript(tx.getScriptId());
        if(script == null) {
            addScript(newScript);
        } else {
            script.merge(newScript);
        }
    }

    public SliceScript findScript(String loadTestScriptId) {
        for(SliceScript script : scripts) {
            // Assumes every stored script has an id; a null id throws here.
            if(script.getLoadTestScriptId().equals(loadTestScriptId)) { return script; }
        }
        return null;
    }

    public SliceServer findServer(String host) {
        for(SliceServer server : servers) {
            if(server.getHost().equals(host)) { return server; }
        }
        return null;
    }

    public boolean hasData() {
        return (scripts != null && !scripts.isEmpty()) || (servers != null && !servers.isEmpty());
    }

    /**
     * Replaces timeSlice with the rounded value, which changes equals and hashCode.
     */
    public void roundTimeDown(int seconds) {
        timeSlice = roundTimeSlice(timeSlice, seconds);
    }
    
    public static Date roundTimeSlice(Date date, int seconds) {
        // Values up to 60 are accepted; zero causes division by zero in the rounding.
        if(seconds > 60) { throw new IllegalArgumentException("seconds must be less than 60 seconds"); }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // set milliseconds to zero
        c.set(Calendar.MILLISECOND, 0);

        // round seconds down
        int secs = c.get(Calendar.SECOND);
        // For a 15-second bucket, 47 seconds becomes 47 - 2 = 45.
        secs -= (secs % seconds);
        c.set(Calendar.SECOND, secs);

        return c.getTime();
    }

    @Override
    public int compareTo(Object o) {
        if(o instanceof Slice) {
            Slice slice = (Slice)o;

            return timeSlice.compareTo(slice.timeSlice);
        }
        
        // Non-Slice objects always sort after, which does not follow the symmetry rule of
        // compareTo.
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Slice slice = (Slice) o;

        // Equality depends on the time bucket alone, so slices of different load tests are equal
        // if they share a bucket.
        return timeSlice.equals(slice.timeSlice);

    }

    @Override
    public int hashCode() {
        return timeSlice.hashCode();
    }
}
