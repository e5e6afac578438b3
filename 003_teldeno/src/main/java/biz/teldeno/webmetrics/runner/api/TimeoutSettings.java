/*
 * Timeout pair that Jackson reads and writes through its fields alone.
 */
package biz.teldeno.webmetrics.runner.api;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class TimeoutSettings {
    @JsonProperty("transaction")
    protected long transactionTimeout;

    /**
     * Defaults to -1 when the JSON omits step, while transactionTimeout defaults to 0.
     */
    @JsonProperty("step")
    protected long stepTimeout = -1;

    public long getTransactionTimeout() {
        return transactionTimeout;
    }

    public void setTransactionTimeout(long transactionTimeout) {
        this.transactionTimeout = transactionTimeout;
    }

    public long getStepTimeout() {
        return stepTimeout;
    }

    public void setStepTimeout(long stepTimeout) {
        this.stepTimeout = stepTimeout;
    }


}
