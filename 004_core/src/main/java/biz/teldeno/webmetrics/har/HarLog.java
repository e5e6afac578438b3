package biz.teldeno.webmetrics.har;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The log of a HAR: pages and entries as in HAR 1.2, plus the transaction's steps, its name-value
 * pairs, the location it ran from and the run's log text (_log).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarLog
{
    /**
     * Defaults to "1.2" so new logs write it. A document being read replaces it with its own
     * version.
     */
    private String version = "1.2";
    private HarNameVersion creator;
    private HarNameVersion browser;
    private String location;
    /**
     * Through get_log and set_log the JSON name keeps its leading underscore: "_log".
     */
    private String _log;
    /**
     * Created empty so the add methods work at once and empty lists are written as [], unlike
     * nameValuePairs.
     */
    private List<HarPage> pages = new ArrayList<HarPage>();
    private List<HarEntry> entries = new ArrayList<HarEntry>();
    private List<HarStep> steps = new ArrayList<HarStep>();
    /**
     * Stays null, and so out of the JSON, until a pair is added.
     */
    private List<HarNameValuePair> nameValuePairs;

    /**
     * Jackson needs this constructor. The field defaults are in place before any property is set.
     */
    public HarLog() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public HarNameVersion getCreator() {
        return creator;
    }

    public void setCreator(HarNameVersion creator) {
        this.creator = creator;
    }

    public HarNameVersion getBrowser() {
        return browser;
    }

    public void setBrowser(HarNameVersion browser) {
        this.browser = browser;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String get_log() {
        return _log;
    }

    public void set_log(String log) {
        this._log = log;
    }

    public List<HarPage> getPages() {
        return pages;
    }

    /**
     * A null here, or a JSON null on read, leaves addPage with no list to add to.
     */
    public void setPages(List<HarPage> pages) {
        this.pages = pages;
    }

    public void addPage(HarPage page) {
        pages.add(page);
    }

    public List<HarEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<HarEntry> entries) {
        this.entries = entries;
    }

    public void addEntry(HarEntry entry) {
        entries.add(entry);
    }

    public List<HarStep> getSteps() {
        return steps;
    }

    public void setSteps(List<HarStep> steps) {
        this.steps = steps;
    }

    public void addStep(HarStep step) {
        steps.add(step);
    }

    /**
     * Null until a pair is added or a list is set; callers must check.
     */
    public List<HarNameValuePair> getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(List<HarNameValuePair> nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    public void addNameValuePair(HarNameValuePair pair) {
        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<HarNameValuePair>();
        }
        nameValuePairs.add(pair);
    }
}
