package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Object representation of a load test.
 */
public class LoadTest implements Serializable {

    private long id;
    private String name;
    private Date start;
    private Date end;
    private LoadTestState state;
    private LoadTestRegion region;
    private List<LoadTestPart> parts;
    /**
     * Transient, so overrides are lost on serialization and the map is null after deserializing.
     */
    private transient Map<Date, LoadTestPart> overrides;
    private List<LoadTestScript> scripts;
    private TestScriptType type;
    private String scriptS3Bucket;
    private String testS3Bucket;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public LoadTestState getState() {
        return state;
    }

    public void setState(LoadTestState state) {
        this.state = state;
    }

    public List<LoadTestPart> getParts() {
        return parts;
    }

    public void setParts(List<LoadTestPart> parts) {
        this.parts = parts;
    }

    public List<LoadTestScript> getScripts() {
        return scripts;
    }

    public void setScripts(List<LoadTestScript> scripts) {
        this.scripts = scripts;
    }

    public LoadTestRegion getRegion() {
        return region;
    }

    public void setRegion(LoadTestRegion region) {
        this.region = region;
    }

    public TestScriptType getType() {
        return type;
    }

    public void setType(TestScriptType type) {
        this.type = type;
    }
    
    /**
     * Creates the list lazily as a CopyOnWriteArrayList so it can be iterated while parts are
     * added.
     */
    public void addPart(LoadTestPart part) {
        if(parts == null) {
            parts = new CopyOnWriteArrayList<LoadTestPart>();
        }
        parts.add(part);
    }
    
    /**
     * Keyed by start time, so a second override at the same instant replaces the first.
     */
    public void addOverride(Date overrideStart, LoadTestPart part) {
        if(overrides == null) {
            overrides = new ConcurrentHashMap<Date, LoadTestPart>();
        }

        // remove any existing overrides whose span contains the start of the given override.
        // this type of overrides are not mergeable... we assume whatever one gets added
        // last should override whatever parts fall within its given span.
        Iterator<Map.Entry<Date, LoadTestPart>> iterator = overrides.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Date, LoadTestPart> entry = iterator.next();

            // This local start shadows the field, so it refers to the existing override's start.
            long start = entry.getKey().getTime();
            LoadTestPart ltp = entry.getValue();

            // end is calculated by converting minutes to millis
            long end = start + (ltp.getDuration() * 1000 * 60);

            // The lower bound is exclusive and the upper bound inclusive, so an override starting
            // exactly at the same instant is left to the put call.
            if((overrideStart.getTime() > start && overrideStart.getTime() <= end)) {
                iterator.remove();
            }
        }

        // Overrides whose span begins after the new start are kept, even if the new override
        // covers them.
        overrides.put(overrideStart, part);
    }

    public Map<Date, LoadTestPart> getOverrides() {
        return overrides;
    }

    public String getScriptS3Bucket() {
        return scriptS3Bucket;
    }

    public void setScriptS3Bucket(String scriptS3Bucket) {
        this.scriptS3Bucket = scriptS3Bucket;
    }

    public String getTestS3Bucket() {
        return testS3Bucket;
    }

    public void setTestS3Bucket(String testS3Bucket) {
        this.testS3Bucket = testS3Bucket;
    }
    
    /**
     * Walks the parts in order from the test start; overrides are ignored. Assumes start and parts
     * are set.
     */
    public int activeTotalUsersAtTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // Before the test starts, no users are active.
        if(date.before(cal.getTime())) { return 0; }
        
        // find the active load test part
        int previousMax = 0;
        LoadTestPart activePart = null;
        for(LoadTestPart part : parts) {
            cal.add(Calendar.MINUTE, part.getDuration());
            // The end of a part is inclusive, so a time exactly on a boundary belongs to the
            // earlier part.
            if(!date.after(cal.getTime())) {
                activePart = part;
                break;
            }

            // The previous part's maximum is the base that a following ramp climbs from.
            previousMax = part.getMaxUsers();
        }
        
        // After the last part has ended, the result is zero users.
        if(activePart == null) { return 0; }

        int totalUsers = activePart.getMaxUsers();

        if(activePart.getType() == LoadTestPartType.RAMP) {
            // this implementation currently does an integer increment, ramping up to the total
            cal.add(Calendar.MINUTE, -activePart.getDuration());

            long partLength = activePart.getDuration() * 60 * 1000;
            long timeSpan = date.getTime() - cal.getTime().getTime();
            double percent = (double)timeSpan / (double)partLength;

            // Ramping 100 to 200 over 10 minutes, 2.5 minutes in gives 100 + ceil(0.25 * 100) =
            // 125.
            totalUsers = previousMax + (int) Math.ceil(percent * (activePart.getMaxUsers() - previousMax));
        }

        return totalUsers;
    }
}
