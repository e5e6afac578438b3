package biz.teldeno.webmetrics.core.api;

/**
 * A REST response whose data is one value of the given type.
 */
public class SingleValuedRestResponse<T> extends AbstractRestResponse {

    /**
     * The one value this response carries; null until setData is called.
     */
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
