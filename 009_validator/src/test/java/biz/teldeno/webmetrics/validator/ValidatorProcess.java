package biz.teldeno.webmetrics.validator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The validator's Main in a child JVM (Main ends with System.exit), on the test class path, with its own
 * user.home: the working folder gets the output files, the log what the validator prints.
 */
final class ValidatorProcess {

    private ValidatorProcess() {
    }

    /** A user.home under the folder whose ~/.wpm/config.properties holds the given settings. */
    static File home(File folder, String settings) throws IOException {
        File home = new File(folder, "home");
        File wpm = new File(home, ".wpm");
        // The result is not checked; an existing folder is fine, and each call overwrites
        // config.properties.
        wpm.mkdirs();
        Files.write(new File(wpm, "config.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        return home;
    }

    static ProcessBuilder builder(File home, File dir, File log, String... args) {
        // The running JVM's java and class path, so the child sees the test's classes; the export
        // opens a JDK-internal package to them.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.provider.certpath=ALL-UNNAMED",
                "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // Errors join the output, and the log is truncated at each start.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log);
    }
}
