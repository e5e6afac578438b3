package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;

/**
 * Represents a load test and script relationship. Multiple scripts and percentages
 * can be assigned to a given load test.
 */
public class LoadTestScript implements Serializable {

    /**
     * Share of the test given to this script, kept as a whole number.
     */
    private int percentage;
    /**
     * The script that receives the percentage share.
     */
    private TestScript testScript;

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setTestScript(TestScript testScript) {
        this.testScript = testScript;
    }

    public TestScript getTestScript() {
        return testScript;
    }
}
