/*
 * Records the desktop to a video file by starting an external recorder process, chosen per
 * operating system when the class loads. The static block keeps the recorder path only if that
 * file exists; if it does not, startDesktopVideoRecording starts nothing. At most one desktop
 * recording is tracked, in desktopVideoRecordingProcess. Starting a recording is synchronized on
 * the class and returns either the recording already running or the new one.
 * VideoRecordingProcess.finish stops the process, polls for its exit for up to two minutes, and
 * clears the shared slot so that a later start can launch a new recording.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ScreenVideoUtils {
    private static final Log LOG = new Log(ScreenVideoUtils.class);
    /**
     * Stays null when no recorder binary was found at class load, and every start attempt then
     * does nothing.
     */
    static String screenRecorderProcessLocation = null;

    /**
     * Marked volatile because finish clears it while holding the recording object's lock, not the
     * class lock that start uses.
     */
    static volatile VideoRecordingProcess desktopVideoRecordingProcess = null;

    /**
     * 2 * 60 * 1000 = 120000 ms; at 50 ms per poll, finish checks for exit at most 2400 times.
     */
    private static final int MAX_WAIT = 2 * 60 * 1000;

    static {
        String agentScreenRecorder;
        if (Os.isWin) {
            agentScreenRecorder = "C:\\wm\\agent\\ScreenRecorder.exe";
        } else {
            agentScreenRecorder = "/usr/bin/avconv";
        }

        if (new File(agentScreenRecorder).exists()) {
            screenRecorderProcessLocation = agentScreenRecorder;
        } else {
            LOG.info("Screen video recording not implemented for this OS.");
        }
    }

    /**
     * Returns the running recording if there is one, otherwise the newly started one. It returns
     * null when no recorder exists or when starting fails.
     */
    public static synchronized VideoRecordingProcess startDesktopVideoRecording(File screenVideoFile, int display) {
        //only support single video recording at once
        if (desktopVideoRecordingProcess == null) {
            try {

                if (screenRecorderProcessLocation != null) {

                    // Remove any leftover video file.
                    FileUtils.deleteQuietly(screenVideoFile);

                    ProcessBuilder pb;
                    if (Os.isWin) {
                        pb = new ProcessBuilder(screenRecorderProcessLocation, "--speed", "ultrafast", "--quality", "32", "--player_capabilites", "main", "--fps", "10", "--gop", "60", "--max_screenshot_queue", "20", "--output", screenVideoFile.getAbsolutePath());
                        LOG.info("Starting screen video to '%s'...", screenVideoFile.getAbsolutePath());
                    } else {
                        // avconv captures the X11 display localhost:display with no audio, at the
                        // size given by the SCREEN_RES environment variable, encoding H.264 at 24
                        // fps. A null SCREEN_RES makes pb.start throw, and the catch below logs
                        // it.
                        pb = new ProcessBuilder(screenRecorderProcessLocation, "-an", "-s", System.getenv("SCREEN_RES"), "-f", "x11grab", "-i", "localhost:" + display, "-vcodec", "libx264", "-r", "24", screenVideoFile.getAbsolutePath());
                        LOG.info("Starting screen video on display %d to '%s'...", display, screenVideoFile.getAbsolutePath());
                    }

                    // Nothing reads the recorder's output, so it is discarded; a full pipe would block it.
                    pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    Process process = pb.start();
                    if (Os.isWin) {
                        desktopVideoRecordingProcess = new VideoRecordingProcess(process);
                    } else {
                        desktopVideoRecordingProcess = new VideoRecordingProcess(process, screenVideoFile);
                    }
                }
            } catch (Exception e) {
                // After a failed start the slot is still null, so the caller gets null back.
                LOG.severe("Unable to start screen video: ", e.toString());
            }
        } else {
            LOG.info("Attempting to start an already going video recording.");
        }

        return desktopVideoRecordingProcess;
    }

    public static VideoRecordingProcess startBrowserVideoRecording(WebmetricsControl control, File screenVideoFile) {
        if (control.getActiveWebDriver() != null) {
            RemoteWebDriver driver = control.getActiveWebDriver()._getRemoteWebDriver();

            if (driver instanceof PhantomJSDriver) {
                PhantomJSDriver phantomDriver = (PhantomJSDriver) driver;

                // Video recording for PhantomJS isn't implemented.
                return null;
            }
        }

        return null;
    }

    /**
     * Holds one recorder process. After the first finish, process is null, so later calls return
     * at once.
     */
    public static class VideoRecordingProcess {
        private Process process;
        private File output;

        VideoRecordingProcess(Process process) {
            this.process = process;
        }

        VideoRecordingProcess(Process process, File output) {
            this.process = process;
            this.output = output;
        }

        public synchronized void finish() {
            if (process == null) {
                return;
            }

            try {
                LOG.info("Stopping screen video.");

                // The Windows recorder is asked to stop by writing "stop" plus a newline to its
                // stdin. Elsewhere, destroy sends a termination request so that avconv can end the
                // file.
                if (Os.isWin) {
                    process.getOutputStream().write("stop\n".getBytes());
                    process.getOutputStream().flush();
                } else {
                    process.destroy();
                }

                int waited = 0;
                boolean finished = false;

                do {
                    try {
                        // exitValue throws while the process is still running; that exception is
                        // what keeps the loop polling.
                        process.exitValue();
                        finished = true;
                        LOG.info("Screen video stopped.");
                    } catch (Exception ignorable) {
                        Thread.sleep(50);
                        waited += 50;
                    }
                } while (waited < MAX_WAIT && !finished);

                if (!finished) {
                    LOG.severe("Stopping screen video timed out after 2 minutes.");
                }
            } catch (IOException e) {
                LOG.severe("Unable to finish screen video, control through io problem: ", e, e.toString());
            } catch (InterruptedException e) {
                LOG.info("Attempt to stop Screen video has been interrupted.");
            } finally {
                // Runs even after a clean exit, a timeout or an error, so no recorder is left
                // running once finish returns.
                process.destroy();
                process = null;

                // The slot is cleared only if it still points at this recording, so finishing an
                // old handle cannot drop a newer one.
                if (desktopVideoRecordingProcess == this) {
                    desktopVideoRecordingProcess = null;
                }
            }
        }
    }
}
