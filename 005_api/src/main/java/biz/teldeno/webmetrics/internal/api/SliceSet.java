/*
 * Map of slices keyed by time slice, where add merges into the stored slice or stores the new one.
 */
package biz.teldeno.webmetrics.internal.api;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class SliceSet extends ConcurrentHashMap<Date, Slice> {

  /**
   * Synchronized so two adds for one Date cannot both miss and put.
   */
  public synchronized Slice add(Slice s) {
    Slice v = this.get(s.getTimeSlice());

    if(v != null) {
      v.merge(s);
      return v;
    } else {
      put(s.getTimeSlice(), s);
      return s;
    }
  }

}
