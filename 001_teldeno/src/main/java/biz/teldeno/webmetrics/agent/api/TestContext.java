package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.ScreenVideoUtils;
import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.testscripts.TestScript;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for all context that a test is allowed to see.
 * 
 * Test writers are encouraged to see this object as the gateway to anything
 * they would ever want to know about running their test, changeable by the 
 * test writer. 
 * 
 * Any methods, variables, etc. that might affect the underlying agent are not sensibly 
 * modifiable by a test should be hidden behind {@link WebmetricsControl} or its
 * {@link WebmetricsWebDriver}. 
 */
public class TestContext {

    /**
     * Cache keyed by absolute path, so repeated requests for one path share a single DataFileImpl
     * and its state.
     */
    private final Map<String, DataFileImpl> files = new HashMap<String, DataFileImpl>();
    
    /**
     * display is copied from this field at construction, while it is still 0. Assigning userNum
     * later does not change display.
     */
    public int userNum = 0;
    
    /**
     * true if the test is running in full mode, otherwise false.
     */
    public boolean fullMode = true;
    
    /**
     * The default browser that will be run in tests (e.g., selenium tests)
     */
    public String defaultBrowser = "FF";
    
    /**
     * The display number used by this test.
     */
    public int display = userNum;
    
    /**
     * The host that produced the most recent error (e.g. if a navigation to a url
     * resulted in a failure, this is updated to the host portion of that url)
     */
    public String failedHost = null;
    
    /**
     * The video recording process for this test, or null if none.
     */
    public ScreenVideoUtils.VideoRecordingProcess videoRecordingProcess = null;
    
    
    public TestContext() {
    }
    
    private ScriptLoader scriptLoader;
    private TestScript testScript;
    
    /**
     * Must be called before getDataFile, which dereferences scriptLoader.
     */
    public void init(ScriptLoader scriptLoader, TestScript testScript) {
        this.testScript = testScript;
        this.scriptLoader = scriptLoader;
    }

    public DataFileImpl getFile(String absolutePath) throws FileNotFoundException {

        DataFileImpl file = files.get(absolutePath);
        // If construction throws, nothing is cached and the next call tries again.
        if (file == null) {
            file = new DataFileImpl(absolutePath) {};
            files.put(absolutePath, file);
        }

        return file;
    }
    
    /**
     * Returns a DataFileImpl implementation with the specified file.
     * 
     * @param dataFileName the base name of the file
     * @return a DataFileImpl implementation containing the specified file.
     * @throws FileNotFoundException if this file is not available.
     */
    public DataFileImpl getDataFile(String dataFileName)
            throws FileNotFoundException {
        // The loader resolves the base name against the current test script.
        String absolutePath = scriptLoader.getFilePath(testScript, dataFileName);
        return getFile(absolutePath);
    }
}
