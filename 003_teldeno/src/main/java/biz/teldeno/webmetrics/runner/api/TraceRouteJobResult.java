/*
 * Wraps a TraceRouteResult as a job result. The traceroute data moves in and out of the "response"
 * object of the job JSON, while the parent class handles the shared job fields.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceRouteJobResult extends JobResult {
  private TraceRouteResult result;

  public TraceRouteJobResult() {
    result = new TraceRouteResult();
  }

  public TraceRouteJobResult(TraceRouteResult result) {
    this.result = result;
    // Copies the result's timing and error fields into the parent's fields, since
    // TraceRouteResult.toJson writes none of them.
    setDuration(result.getDuration());
    setStartTime(result.getStartTime());
    setErrorMessage(result.getErrorMessage());
    setErrorType(result.getErrorType());
  }

  public TraceRouteJobResult(String json) throws JSONException {
    result = new TraceRouteResult();
    init(json);
  }

  public TraceRouteJobResult(JSONObject json) throws JSONException {
    result = new TraceRouteResult();
    init(json);
  }

  @Override
  protected void init(JSONObject json) throws JSONException {
    super.init(json);

    JSONObject response = json.getJSONObject("response");
    // "response" is required. Its contents replace the empty result made by the constructor.
    result = new TraceRouteResult(response);
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject root = super.toJson();
    JSONObject response = root.getJSONObject("response");
    root.put("job_type", TraceRouteJobRequest.JOB_TYPE);
    // Fills the response object in place. It is already attached to root, so nothing has to be put
    // back.
    result.toJson(response);

    return root;
  }
}
