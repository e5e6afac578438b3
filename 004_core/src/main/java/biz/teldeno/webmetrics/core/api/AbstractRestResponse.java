/*
 * Base state for REST responses: a lazily created error list and a result flag that starts as OK.
 * Every addError overload builds a RestError and passes it to addError(RestError), which creates
 * the list on first use and switches the result to ERROR. Error presence and result therefore stay
 * in step, unless setErrors or setResult are called directly.
 */
package biz.teldeno.webmetrics.core.api;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With NON_NULL inclusion, errors is left out of the JSON until the first addError creates the
 * list.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AbstractRestResponse {
    protected List<RestError> errors;
    protected RestResult result = RestResult.OK;

    public void addError(RestError error) {
        if (null == errors) {
            errors = new ArrayList<RestError>();
        }
        // Only OK is changed, so a result already set to ERROR is kept.
        if (result == RestResult.OK) {
            result = RestResult.ERROR;
        }
        errors.add(error);
    }

    public void addError(RestErrorCode code) {
        addError(new RestError(code, code.meaning()));
    }

    public void addError(RestErrorCode code, String message) {
        addError(new RestError(code, message));
    }

    public void addError(String code, String message) {
        addError(new RestError(code, message));
    }

    public void addError(String code, String message, String extension) {
        addError(new RestError(code, message, extension));
    }

    public void addError(String code, String message, String extension, int statusCode) {
        addError(new RestError(code, message, extension, statusCode));
    }

    public void addError(String code, String message, int statusCode) {
        addError(new RestError(code, message, statusCode));
    }

    public void addError(RestErrorCode code, String message, String extension) {
        addError(new RestError(code, message, extension));
    }

    public boolean hasErrors() {
        return null != errors && !errors.isEmpty();
    }

    public List<RestError> getErrors() {
        return errors;
    }

    public void setErrors(List<RestError> errors) {
        this.errors = errors;
    }

    public RestResult getResult() {
        return result;
    }

    public void setResult(RestResult result) {
        this.result = result;
    }

}
