/*
 * Contract for reporting a script's validation outcome together with its timing, step count and
 * error messages.
 */
package biz.teldeno.webmetrics.internal.api;

import java.util.List;

public interface ValidationService {

  void reportValidationResults(String scriptId, boolean success, boolean retVal, long elapsedTime, int stepCount, List<String> errors, boolean dummyFlag);

}
