/*
 * A transaction tied to a script through the script's external id. It is built either from a
 * script and start time or from a JSON object, and toJson writes it back. Both directions use the
 * same keys, so toJson output can be parsed again; numeric fields left out for being zero come
 * back as 0 through optLong and optInt.
 */
package biz.teldeno.webmetrics.internal.api;

import biz.teldeno.webmetrics.agent.api.BaseTestScript;
import biz.teldeno.webmetrics.agent.api.BaseTransaction;
import biz.teldeno.webmetrics.agent.api.BaseTransactionStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends BaseTransaction {

	protected String scriptId;

  public Transaction() {

  }

	public Transaction(String txId, BaseTestScript script, Date start) {
		super(txId, script, start);
		// Copies the script's external id, which toJson writes in place of the script itself.
		this.scriptId = script.getExternalId();
	}

  public String getScriptId() {
    return scriptId;
  }

  public void setScriptId(String scriptId) {
    this.scriptId = scriptId;
  }

	/**
	 * When a text or date key is missing or null, its field is left untouched. Missing numbers
	 * read as 0 and a missing success reads as false. The unchecked suppression covers the raw
	 * ArrayList used for steps.
	 */
	@SuppressWarnings("unchecked")
	public Transaction(JSONObject json) throws JSONException {
		
		if (!json.isNull("scriptId"))
			scriptId = json.optString("scriptId");
		if (!json.isNull("start"))
			start = new Date(json.optLong("start"));
		if (!json.isNull("end"))
			end = new Date(json.optLong("end"));

		bytes = json.optLong("bytes");

		success = json.optBoolean("success");
		if (!json.isNull("errorScreenshotId"))
			errorScreenshotId = json.optString("errorScreenshotId");
		if (!json.isNull("errorMessage"))
			errorMessage = json.optString("errorMessage");
		errorLineNumber = json.optInt("errorLineNumber");
		
		stepCount = json.optInt("stepCount");
		timePaused = json.optLong("timePaused");
		timeActive = json.optLong("timeActive");

		userNum = json.optInt("userNum");
		
		// populate steps list
		steps = new ArrayList();
		// Unlike the other keys, steps is required: getJSONArray throws JSONException if it is
		// absent or not an array.
		JSONArray jsonArray = json.getJSONArray("steps");
		for (int i = 0; i < jsonArray.length(); i++) {
			steps.add(new BaseTransactionStep((JSONObject) (jsonArray.get(i))));
		}

		// populate nameValuePairs hashmap
		if (json.has("nameValuePairs")) {
			JSONObject np = json.getJSONObject("nameValuePairs");
			// getNames returns null for an empty object, hence the null check.
			String[] nvpNames = JSONObject.getNames(np);
			if (nvpNames != null) {
				for (String name : nvpNames) {
					nameValuePairs.put(name, np.getString(name));
				}
			}
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
    if (scriptId != null)
      json.put("scriptId", scriptId);
    if (start != null)
      json.put("start", start.getTime());
    if (end != null)
      json.put("end", end.getTime());
    // Zero or negative byte counts are left out, and the JSON constructor reads a missing bytes as
    // 0.
    if (bytes > 0)
			json.put("bytes", bytes);
    json.put("success", success);
    // Error fields are written only for failed transactions. Passing a null value to put removes
    // the key instead of storing it.
    if (!success) {
			json.put("errorScreenshotId", errorScreenshotId);
			json.put("errorMessage", errorMessage);
			json.put("errorLineNumber", errorLineNumber);
		}
		if (stepCount > 0)
      json.put("stepCount", stepCount);
    if (timePaused > 0)
			json.put("timePaused", timePaused);
    if (timeActive > 0)
			json.put("timeActive", timeActive);
    json.put("userNum", userNum);
		
      List<JSONObject> steps = new ArrayList<JSONObject>();
      for(BaseTransactionStep s : this.steps) {
				steps.add(s.toJson());
			}
			// org.json wraps this List into a JSONArray and the nameValuePairs map into a
			// JSONObject.
			json.put("steps", steps);
		

		json.put("nameValuePairs", nameValuePairs);

		return json;
	}

}
