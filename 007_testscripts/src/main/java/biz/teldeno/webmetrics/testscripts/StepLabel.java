/*
 * Pairs a step number with a step name and converts it to and from an org.json object with keys
 * num and name. It wraps any JSONException in a RuntimeException, so callers handle no checked
 * exception.
 */
package biz.teldeno.webmetrics.testscripts;

import org.json.JSONException;
import org.json.JSONObject;

public class StepLabel {
    private int stepNum;
    private String stepName;

    /**
     * Used by fromJson, which then fills the fields directly. Absent keys leave the number at 0
     * and the name null.
     */
    public StepLabel() {

    }

    public StepLabel(int stepNum, String stepName) {
        this.stepNum = stepNum;
        this.stepName = stepName;
    }

    public JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("num", stepNum);
            json.put("name", stepName);
        } catch (JSONException e) {
            throw new RuntimeException("Failed to serialize step label to json", e);
        }

        return json;
    }

    /**
     * Each key is optional. A num value that cannot be read as an int makes getInt throw, which
     * surfaces here as a RuntimeException.
     */
    public static StepLabel fromJson(JSONObject json) {
        try {
            StepLabel label = new StepLabel();

            if (json.has("num")) {
                label.stepNum = json.getInt("num");
            }

            if (json.has("name")) {
                label.stepName = json.getString("name");
            }

            return label;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to deserialize step label from json", e);
        }

    }

    public int getStepNum() {
        return stepNum;
    }

    public void setStepNum(int stepNum) {
        this.stepNum = stepNum;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }
}
