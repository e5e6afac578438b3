/*
 * Captures the whole desktop into a given file, using a different way on each operating system. On
 * OS X an AWT Robot grabs the screen in-process, and ImageIO encodes the image in the format named
 * by the file's extension. On Windows the external MiniCap program writes the file. On any other
 * system the external scrot program does it, optionally on a chosen X display. Both external
 * branches block until the process exits.
 */
package biz.teldeno.webmetrics.agent;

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

public class ScreenshotUtils {
    /**
     * Cached MiniCap path. It is null until the first call to getMiniCapLocation fills it.
     */
    static String miniCapLocation = null;

    public static String getMiniCapLocation() {
        // The path is resolved only once. Later calls return the cached path even if files are
        // installed or removed afterwards.
        if (miniCapLocation == null) {
            miniCapLocation = "c:\\Program Files\\MiniCap\\MiniCap.exe";
            String programFilesX86 = "c:\\Program Files (x86)\\MiniCap\\MiniCap.exe";
            // The x86 Program Files path wins when that file exists. Otherwise the plain Program
            // Files path is returned, whether or not it exists.
            if (new File(programFilesX86).exists()) {
                miniCapLocation = programFilesX86;
            }
        }
        return miniCapLocation;
    }

    /**
     * Note, if display is -1 no environment variable will be set
     * @param file
     * @param display
     * @throws IOException
     */
    public static void takeScreenshot(File file, int display) throws AWTException, IOException, InterruptedException {
        if (Os.isOSX) {

            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final Dimension screenSize = toolkit.getScreenSize();
            final Rectangle screenRect = new Rectangle(screenSize);

            final Robot robot = new Robot();
            final BufferedImage image = robot.createScreenCapture(screenRect);

            String fileName = file.getName();

            // The extension is taken after the last dot. For example, "shot.png" gives "png",
            // while "shot" (no dot) and "shot." (empty suffix) both fall back to "jpeg".
            int index = fileName.lastIndexOf(".");
            String extension = null;

            if (index != -1 && index < fileName.length()) {
                extension = fileName.substring(index + 1);
            }
            if (extension == null || extension.isEmpty()) {
                extension = "jpeg";
            }

            ImageWriter writer = null;

            // Uses the first ImageIO writer registered for the suffix.
            Iterator iter = ImageIO.getImageWritersBySuffix(extension);
            if (iter.hasNext()) {
                writer = (ImageWriter) iter.next();
            }

            ImageOutputStream ios = ImageIO.createImageOutputStream(file);

            writer.setOutput(ios);

            ImageWriteParam iwp = writer.getDefaultWriteParam();

            // The explicit quality of 0.25 applies only when the chosen format supports
            // compression. Otherwise the writer's default parameters are used.
            if (iwp.canWriteCompressed()) {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwp.setCompressionQuality(0.25f);
            }

            writer.write(null, new IIOImage(image, null, null), iwp);

            ios.flush();

            writer.dispose();
            ios.close();

        }
        else if (Os.isWin) {
            // The arguments ask MiniCap to compress, capture the desktop, save to the absolute
            // path, and exit. waitFor makes the call return only after the file has been written
            // and the process has ended.
            ProcessBuilder pb = new ProcessBuilder(getMiniCapLocation(), "-compress", "3", "-exit", "-capturedesktop", "-save", file.getAbsolutePath() );
            Process process = pb.start();
            process.waitFor();
        } else { // Linux

            ProcessBuilder pb = new ProcessBuilder("/usr/bin/scrot", "-q", "25", file.getAbsolutePath() );
            // With -1 the child process keeps the inherited DISPLAY. Any other number sets it, for
            // example 5 becomes ":5".
            if (display != -1) {
                pb.environment().put("DISPLAY", ":" + display);
            }

            Process process = pb.start();
            process.waitFor();
        }


    }
}
