/*
 * Mutable holder of command-line settings that Main fills while parsing and every run path reads.
 * The field initializers are the defaults.
 */
package biz.teldeno.webmetrics.validator;

public class TestOptions {
    public String filePath = null;
    public String browser = "FF";
    public boolean terminateOnError = true;
    public boolean checkTimeout = false;
    public boolean proxyVerbose = false;
    public boolean verbose = false;
    public String accountId;
    public String convertHarToScriptFile;
    public boolean asProxy = false;
}
