/*
 * General REST response that carries a map of named values besides the inherited errors and
 * result. Values go in one at a time through addData, or as the four paging entries of a
 * ResultSet. Each has...Error method scans the errors for one HTTP status.
 */
package biz.teldeno.webmetrics.core.api;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A generic REST response. Contains a set of name/value pairs and a set of REST
 * {@code Error}s.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RestResponse extends AbstractRestResponse {

    // name/value pairs returned by the REST call
    private Map<String, Object> data = new HashMap<String, Object>();

    public RestResponse() {
    }

    /**
     * Stores the string under the key response.
     */
    public RestResponse(String simpleReponse) {
        addData("response", simpleReponse);
    }

    /**
     * A repeated name replaces the earlier value, since the map is a HashMap.
     */
    public void addData(String name, Object value) {
        data.put(name, value);
    }

    /**
     * Writes the keys items, offset, total and more, replacing any values already held under those
     * names.
     */
    public void addResultSetToData(ResultSet<?> resultSet) {
        data.put("items", resultSet.getItems());
        data.put("offset", resultSet.getOffset());
        data.put("total", resultSet.getTotal());
        data.put("more", resultSet.isMore());
    }

    /**
     * Returns true at the first error whose status code is 401; no errors, whether null or empty,
     * gives false.
     */
    public boolean hasUnauthorizedError() {
        if (null != errors && !errors.isEmpty()) {
            for (RestError error : errors) {
                if (401 == error.getStatusCode()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same scan as hasUnauthorizedError, matching 404; the three methods below match 403, 400 and
     * 500.
     */
    public boolean hasNotFoundError() {
        if (null != errors && !errors.isEmpty()) {
            for (RestError error : errors) {
                if (404 == error.getStatusCode()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean hasForbiddenError() {
        if (null != errors && !errors.isEmpty()) {
            for (RestError error : errors) {
                if (403 == error.getStatusCode()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean hasBadRequestError() {
        if (null != errors && !errors.isEmpty()) {
            for (RestError error : errors) {
                if (400 == error.getStatusCode()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean hasInternalServiceError() {
        if (null != errors && !errors.isEmpty()) {
            for (RestError error : errors) {
                if (500 == error.getStatusCode()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Replaces the whole map, and later addData calls write into the map passed here.
     */
    public void setData(Map<String, Object> data) {
        this.data = data;
    }

}
