/*
 * Wraps one process by pid and name so it can be killed and the outcome logged. kill hands the pid
 * to ProcessUtils.killSafely and judges the returned text according to the platform.
 */
package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.ProcessUtils;

import org.apache.commons.lang3.StringUtils;

class CleanableProcess {

    private static final Log LOG = new Log(CleanableProcess.class);
    private final String name;
    private final int pid;
    /**
     * Starts true, and nothing in this class changes it.
     */
    private boolean alive = true;

    public CleanableProcess(String name, int pid) {
        this.name = name;
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public boolean isAlive() {
        return alive;
    }

    public int getPid() {
        return pid;
    }

    /**
     * On Windows, text starting with "SUCCESS" counts as success and anything else is logged as a
     * warning. On other systems, empty or null text counts as success and any other text is logged
     * as the error.
     */
    private void killLog(String text) {
        if (Os.isWin) {
            if (text.startsWith("SUCCESS")) {
                LOG.info(text);
            } else {
                LOG.warn("%s (Maybe it has already terminated?)", text.trim());
            }

        } else {
            if (StringUtils.isEmpty(text)) {
                LOG.info("SUCCESS: Killed %d (%s)", pid, toString());

            } else {
                LOG.warn("ERROR: Could not kill %d - %s (Maybe it has already terminated?)", pid, text.trim());
            }
        }
    }

    public void kill() {
        String text = ProcessUtils.killSafely(pid);
        killLog(text);
    }

    @Override
    public String toString() {
        return pid + "\t" + name;
    }

}
