/*
 * Holds page timing values for JSON binding: the two standard load figures plus optional
 * underscore-prefixed navigation timings. Null fields are skipped when written, but the two
 * standard figures start at -1, so they are written unless set to null. The seven-argument
 * constructor fills both groups at once and takes the standard figures from the navigation
 * timings.
 */
package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Additional timings:
 *  domLoading;
 *  domInteractive;
 *  domContentLoadedEventStart;
 *    onContentLoad
 *  domContentLoadedEventEnd;
 *  domComplete;
 *  loadEventStart;
 *    onLoad;
 *  loadEventEnd;
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarPageTimings {

    /**
     * Starts at -1 rather than null, so an object built with the no-argument constructor still
     * writes this field under the NON_NULL rule.
     */
    @JsonProperty
    private Integer onContentLoad =  -1;

    @JsonProperty
    private Integer onLoad = -1;

    /**
     * The underscore-prefixed timings stay null unless they are given, so they are left out of the
     * output when absent.
     */
    @JsonProperty
    private Integer _domLoading;
    @JsonProperty
    private Integer _domInteractive;
    @JsonProperty
    private Integer _domContentLoadedEventStart;
    @JsonProperty
    private Integer _domContentLoadedEventEnd;
    @JsonProperty
    private Integer _domComplete;
    @JsonProperty
    private Integer _loadEventStart;
    @JsonProperty
    private Integer _loadEventEnd;

    @JsonProperty
    private String comment;

    public HarPageTimings() {
    }

    /**
     * Leaves every underscore timing null; passing null here also drops that standard figure from
     * the output.
     */
    public HarPageTimings(Integer onContentLoad, Integer onLoad) {
        this.onContentLoad = onContentLoad;
        this.onLoad = onLoad;
    }

    /**
     * Stores each navigation timing in its own field and reuses two of them:
     * domContentLoadedEventStart becomes onContentLoad and loadEventStart becomes onLoad. For
     * example, the arguments 5, 12, 30, 34, 80, 85, 90 give onContentLoad 30 and onLoad 85.
     */
    public HarPageTimings(Integer domLoading, Integer domInteractive, Integer domContentLoadedEventStart, Integer domContentLoadedEventEnd, Integer domComplete, Integer loadEventStart, Integer loadEventEnd) {
        this.onContentLoad = domContentLoadedEventStart;
        this.onLoad = loadEventStart;
        this._domLoading = domLoading;
        this._domInteractive = domInteractive;
        this._domContentLoadedEventStart = domContentLoadedEventStart;
        this._domContentLoadedEventEnd = domContentLoadedEventEnd;
        this._domComplete = domComplete;
        this._loadEventStart = loadEventStart;
        this._loadEventEnd = loadEventEnd;
    }

    public Integer getOnContentLoad() {
        return onContentLoad;
    }

    public void setOnContentLoad(Integer onContentLoad) {
        this.onContentLoad = onContentLoad;
    }

    public Integer getOnLoad() {
        return onLoad;
    }

    public void setOnLoad(Integer onLoad) {
        this.onLoad = onLoad;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The accessors keep the leading underscore of their fields, so their bean-style names match
     * the JSON property names.
     */
    public Integer get_domLoading() {
        return _domLoading;
    }

    public void set_domLoading(Integer domLoading) {
        this._domLoading = domLoading;
    }

    public Integer get_domInteractive() {
        return _domInteractive;
    }

    public void set_domInteractive(Integer domInteractive) {
        this._domInteractive = domInteractive;
    }

    public Integer get_domContentLoadedEventStart() {
        return _domContentLoadedEventStart;
    }

    public void set_domContentLoadedEventStart(Integer domContentLoadedEventStart) {
        this._domContentLoadedEventStart = domContentLoadedEventStart;
    }

    public Integer get_domContentLoadedEventEnd() {
        return _domContentLoadedEventEnd;
    }

    public void set_domContentLoadedEventEnd(Integer domContentLoadedEventEnd) {
        this._domContentLoadedEventEnd = domContentLoadedEventEnd;
    }

    public Integer get_domComplete() {
        return _domComplete;
    }

    public void set_domComplete(Integer domComplete) {
        this._domComplete = domComplete;
    }

    public Integer get_loadEventStart() {
        return _loadEventStart;
    }

    public void set_loadEventStart(Integer loadEventStart) {
        this._loadEventStart = loadEventStart;
    }

    public Integer get_loadEventEnd() {
        return _loadEventEnd;
    }

    public void set_loadEventEnd(Integer loadEventEnd) {
        this._loadEventEnd = loadEventEnd;
    }
}
