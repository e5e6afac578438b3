package biz.teldeno.webmetrics.core.websocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for JSON objects
 */
public class JsonUtil {

	 /**
     * Get the string value from JSONObject for the corresponding name
     * If any exception occurs (including name not found) then it returns null
     * @param jsonObject
     * @param name
     * @return string value from json object or null
     */
	public static String getString(final JSONObject jsonObject, String name) {
		// A missing name or a value that cannot be read as a string yields null, so callers cannot
		// tell "absent" from "bad".
		try {
			return jsonObject.getString(name);
		} catch (JSONException ignore) {
			return null;
		}
	}
	
	/**
     * Get the integer value from JSONObject for the corresponding name
     * If any exception occurs (including name not found) then it returns null
     * @param jsonObject
     * @param name
     * @return integer value from json object or null
     */
	public static Integer getInteger(final JSONObject jsonObject, String name) {
		try {
			// getInt also accepts numeric strings; any value it cannot convert gives null rather
			// than throwing.
			return jsonObject.getInt(name);
		} catch (JSONException ignore) {
			return null;
		}
	}
	
	/**
	 * This utility constructs the string version of json
	 * with Reason key set to the input string
	 * @param reason
	 * @return string
	 */
	public static String getCloseStatusReasonAsJsonString(final String reason) {
		JSONObject jsonObj = new JSONObject();
		try {
			// The reason is prefixed, so the result looks like {"Reason":"Bad Json input from
			// subscriber: ..."}.
			jsonObj.put("Reason", "Bad Json input from subscriber: " + reason);
			return jsonObj.toString();
		} catch (JSONException ignore) {
			return null;
		}	
	}
}
