package biz.teldeno.webmetrics.agent.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object (request and response) of a BaseTransactionStep, read from and written to JSON as a
 * TransactionStepObjectImpl is.
 */
public class BaseTransactionStepObject extends TransactionStepObjectImpl {

    public BaseTransactionStepObject(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Only "url" is required: a step's object without one raises JSONException.
     */
    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // The value is not used. getString throws when "url" is missing, before super.fromJson
        // sets any field.
        json.getString("url");
        super.fromJson(json);
    }
}
