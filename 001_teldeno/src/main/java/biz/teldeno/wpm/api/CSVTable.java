/*
 * Declares a table of string-keyed rows, read by index or at random.
 */
package biz.teldeno.wpm.api;

import java.util.Map;

public interface CSVTable {

    int size();

    Map<String, String> random();

    Map<String, String> get(int row);

}
