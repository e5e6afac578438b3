/*
 * Converts browser navigation-timing values, given as a map or as separate arguments, into
 * millisecond offsets from navigationStart. Values may arrive as Long or Double; doubles are
 * rounded. Any field that is absent or of another type stays -1, and when navigationStart is
 * missing or not positive every field stays -1.
 */
package biz.teldeno.webmetrics.agent.api;

import java.util.AbstractMap;

public class PageTimings {
    protected long navigationStart = -1;
    protected int domLoading = -1;
    protected int domInteractive = -1;
    protected int domContentLoadedEventStart = -1;
    protected int domContentLoadedEventEnd = -1;
    protected int domComplete = -1;
    protected int loadEventStart = -1;
    protected int loadEventEnd = -1;

    /**
     * A null map leaves every field at -1.
     */
    public PageTimings(AbstractMap timing) {
    	if (timing != null) {
    		Init(timing.get("navigationStart"),
    			 timing.get("domLoading"),
    			 timing.get("domInteractive"),
    			 timing.get("domContentLoadedEventStart"),
    			 timing.get("domContentLoadedEventEnd"),
    			 timing.get("domComplete"),
    			 timing.get("loadEventStart"),
    			 timing.get("loadEventEnd"));
    	}
    }

    public PageTimings(Object navigationStart,
    				   Object domLoading,
    				   Object domInteractive,
    				   Object domContentLoadedEventStart,
    				   Object domContentLoadedEventEnd,
    				   Object domComplete,
    				   Object loadEventStart,
    				   Object loadEventEnd) {
    	Init(navigationStart,
   			 domLoading,
   			 domInteractive,
   			 domContentLoadedEventStart,
   			 domContentLoadedEventEnd,
   			 domComplete,
   			 loadEventStart,
   			 loadEventEnd);
    }
    
    protected void Init(Object navigationStart,
    				    Object domLoading,
    				    Object domInteractive,
    				    Object domContentLoadedEventStart,
    				    Object domContentLoadedEventEnd,
    				    Object domComplete,
    				    Object loadEventStart,
    				    Object loadEventEnd) {
    	// values may arrive as Long or Double
    	if (navigationStart == null) {
    		return;
    	}
    	// Types other than Double or Long, such as Integer, leave navigationStart at -1, which
    	// skips all other fields.
    	if (navigationStart instanceof Double) {
            this.navigationStart = Math.round((Double) navigationStart);
    	} else if (navigationStart instanceof Long) {
    		this.navigationStart = (Long) navigationStart;
    	}
    
    	// Offsets only make sense against a positive start, so the other fields are filled only
    	// then.
    	if (this.navigationStart > 0) {
    	    this.domLoading = parseReal(domLoading);
	        this.domInteractive = parseReal(domInteractive);
	        this.domContentLoadedEventStart = parseReal(domContentLoadedEventStart);
	        this.domContentLoadedEventEnd = parseReal(domContentLoadedEventEnd);
	        this.domComplete = parseReal(domComplete);
	        this.loadEventStart = parseReal(loadEventStart);
	        this.loadEventEnd = parseReal(loadEventEnd);
    	}
    }
    
    /**
     * Turns an absolute timestamp into an offset from navigationStart: with navigationStart
     * 1000000 and 1002500.4 given, the value rounds to 1002500 and becomes 2500. Values below
     * navigationStart are kept unchanged, and unsupported types give -1.
     */
    private int parseReal(Object num) {
    	long value = -1L;
    	if (num instanceof Double) {
    		value = Math.round((Double) num);
    	} else if (num instanceof Long) {
    		value = (Long) num;
    	}
    	
    	if (value >= navigationStart) {
    		value = value - navigationStart;
    	}

    	return (int) value;
    }
    
    public int getDomLoading() {
        return domLoading;
    }

    public long getNavigationStart() {
        return navigationStart;
    }

    public int getDomInteractive() {
        return domInteractive;
    }

    public int getDomContentLoadedEventStart() {
        return domContentLoadedEventStart;
    }

    public int getDomContentLoadedEventEnd() {
        return domContentLoadedEventEnd;
    }

    public int getDomComplete() {
        return domComplete;
    }

    public int getLoadEventStart() {
        return loadEventStart;
    }

    public int getLoadEventEnd() {
        return loadEventEnd;
    }

}
