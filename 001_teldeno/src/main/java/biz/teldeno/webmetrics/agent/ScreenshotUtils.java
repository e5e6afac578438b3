/*
 * Saves a screenshot of the browser or the desktop to a given file. When the active driver is
 * PhantomJS, the driver takes the screenshot itself and the temporary file is moved into place.
 * Otherwise takeScreenshotWithExternalTools picks a capture method by operating system. It uses
 * AWT Robot on macOS, MiniCap on Windows when the static block found it or Robot if not, and scrot
 * on other systems. takeScreenshot deletes any old file first and logs IO and tool failures
 * instead of passing them on.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.agent.api.WebmetricsWebDriver;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ScreenshotUtils {
    private static final Log LOG = new Log(ScreenshotUtils.class);
    /**
     * Set only on Windows, to the first install path that exists; the Program Files path is
     * checked before the x86 one. Otherwise it stays null.
     */
    static String miniCapLocation = null;

    static {
        if (Os.isWin) {
            String programFilesMiniCap = "c:\\Program Files\\MiniCap\\MiniCap.exe";
            String programFilesMiniCapX86 = "c:\\Program Files (x86)\\MiniCap\\MiniCap.exe";

            if (new File(programFilesMiniCap).exists()) {
                miniCapLocation = programFilesMiniCap;
            } else if (new File(programFilesMiniCapX86).exists()) {
                miniCapLocation = programFilesMiniCapX86;
            }
        }
    }

    /**
     * Of the capture methods reached from here, only the scrot branch uses display.
     */
    public static void takeScreenshot(WebmetricsControl control, File screenshotFile, int display) {
        if (control.getActiveWebDriver() != null) {
            WebmetricsWebDriver webmetricsWebDriver = control.getActiveWebDriver();
            RemoteWebDriver driver = webmetricsWebDriver._getRemoteWebDriver();

            if (driver instanceof PhantomJSDriver) {
                // Disable some flow control to allow the screenshot to happen.
                webmetricsWebDriver.enableRequests();

                PhantomJSDriver phantomDriver = (PhantomJSDriver) driver;
                // The driver writes its capture to a temporary file, which is then moved over the
                // target path.
                File phantomScreenShot = phantomDriver.getScreenshotAs(OutputType.FILE);

                try {
                    LOG.info("Saving screenshot to '%s'...", screenshotFile.toString());

                    // Remove the old one, if it exists.
                    FileUtils.deleteQuietly(screenshotFile);

                    // This will fail if it can't write to the directory.
                    FileUtils.moveFile(phantomScreenShot, screenshotFile);

                    // Clean up the temporary screen shot.
                    FileUtils.deleteQuietly(phantomScreenShot);
                } catch (IOException e) {
                    LOG.severe("Unable to take screenshot: ", e);
                }

                // We saved the screenshot for PhantomJS.
                return;
            }
        }

        try {
            LOG.info("Saving screenshot to '%s'...", screenshotFile.toString());

            // Remove the old one, if it exists.
            FileUtils.deleteQuietly(screenshotFile);

            takeScreenshotWithExternalTools(screenshotFile, display);
        } catch (Exception e) {
            LOG.severe("Unable to take screenshot: ", e);
        }
    }

    /**
     * Each external tool is waited on with waitFor, so this blocks until the tool exits. The
     * tool's exit code is not read.
     */
    public static void takeScreenshotWithExternalTools(File file, int display) throws AWTException, IOException, InterruptedException {
        if (Os.isOSX) {
            roboScreenshot(file, display);
        } else if (Os.isWin) {
            if (miniCapLocation != null) {
                // MiniCap captures the whole desktop at compression level 3, saves it to the
                // file's absolute path and exits.
                ProcessBuilder pb = new ProcessBuilder(miniCapLocation, "-compress", "3", "-exit", "-capturedesktop", "-save", file.getAbsolutePath());
                Process process = pb.start();
                process.waitFor();
            } else {
                roboScreenshot(file, display);
            }
        } else {
            ProcessBuilder pb = new ProcessBuilder("/usr/bin/scrot", "-q", "25", file.getAbsolutePath());
            // A display of -1 keeps the DISPLAY variable the process inherits. For example, 99
            // sets DISPLAY to ":99".
            if (display != -1) {
                pb.environment().put("DISPLAY", ":" + display);
            }
            Process process = pb.start();
            process.waitFor();
        }
    }

    /**
     * Captures a rectangle the size of the screen that Toolkit reports, then encodes it in the
     * format named by the file's extension.
     */
    private static void roboScreenshot(File file, int display) throws AWTException, IOException {
        // get the dimensions of the screen
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Rectangle screenRect = new Rectangle(screenSize);

        Robot robot = new Robot();
        BufferedImage image = robot.createScreenCapture(screenRect);

        // Get the extension of the file
        String fileName = file.getName();
        // Example: "shot.png" gives lastDot 4 and extension "png". "shot." gives an empty
        // extension, and "shot" gives none; both fall back to jpeg.
        int lastDot = fileName.lastIndexOf(".");
        String extension = null;
        if (lastDot != -1 && lastDot < fileName.length()) {
            extension = fileName.substring(lastDot + 1);
        }

        // Default to jpeg if the file doesn't have an extension.
        if (extension == null || extension.isEmpty()) {
            extension = "jpeg";
        }

        ImageWriter writer = null;
        // The first writer registered for the suffix is used, for example the one for "jpeg" or
        // "png".
        Iterator iter = ImageIO.getImageWritersBySuffix(extension);

        if (iter.hasNext()) {
            writer = (ImageWriter) iter.next();
        }

        ImageOutputStream ios = ImageIO.createImageOutputStream(file);

        try {
            writer.setOutput(ios);

            ImageWriteParam iwp = writer.getDefaultWriteParam();
            // The 0.25 quality setting applies only to formats whose writer supports compression;
            // other formats are written with the default parameters.
            if (iwp.canWriteCompressed()) {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwp.setCompressionQuality(0.25f);
            }

            // The image is written with no stream metadata, thumbnails or image metadata.
            writer.write(null, new IIOImage(image, null, null), iwp);
            ios.flush();
            writer.dispose();
        } finally {
            // The output stream is closed even when encoding throws.
            ios.close();
        }
    }
}
