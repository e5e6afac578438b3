package biz.teldeno.webmetrics.core.util;

public class Loggly {

    /**
     * Delegates to Log.useLoggly, printing a notice to stdout first.
     */
    public static void enable(String inputUrl) {
        System.out.println("This Loggly class is deprecated. Please use the Log class directly to enable Loggly");
        Log.useLoggly(inputUrl);
    }

    /**
     * Adds a global property which will be added on every field
     * @param key the key of the property
     * @param o the value of the property (could be whatever)
     */
    public synchronized static void addGlobal (String key, Object o) {
        biz.teldeno.loggly.Loggly.addGlobal(key, o);
    }


    /**
     * Adds a property to your log entry
     *
     * @param key the key of the property
     * @param o the value of the property  (could be whatever)
     */
    public static void add (String key, Object o) {
        biz.teldeno.loggly.Loggly.add(key, o);
    }


    /**
     * Clears all fields.
     */
    public static void clear () {
        biz.teldeno.loggly.Loggly.clear();
    }
    
}
