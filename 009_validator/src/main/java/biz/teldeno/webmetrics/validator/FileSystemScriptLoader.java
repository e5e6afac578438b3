/*
 * Serves test scripts and their companion files from one local directory instead of fetching them,
 * so download and cleanup have nothing to do. Every lookup resolves a name against the directory
 * given at construction.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.testscripts.TestScript;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileSystemScriptLoader implements ScriptLoader {
    private File parentDir;

    public FileSystemScriptLoader(File parentDir) {
        this.parentDir = parentDir;
    }
    
    @Override
    public String getFilePath(TestScript script, String fileName) {
        return new File(parentDir, fileName).getAbsolutePath();
    }

    @Override
    public void download() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getScriptContents(TestScript script) throws IOException {
        // The script name is treated as a path relative to parentDir. The reader decodes with the
        // platform default charset.
        return IOUtils.readFully(new InputStreamReader(new FileInputStream(new File(parentDir, script.getName()))));
    }

}
