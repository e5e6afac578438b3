/*
 * Gives scripts an FTP or FTPS client through the inner JavaScriptFtp object returned by
 * getJavaScriptApi. Each connect call builds a fresh Apache Commons Net client, stores it under a
 * lock as the module's single current client, resolves the host through the module's DNS service
 * and switches to passive mode. Later login, cd, transfer and mode calls act on whichever client
 * was stored last. A failed connect records the host name in the shared test context, shutdown and
 * forceStop disconnect the current client, and downloads are copied into memory up to a size cap.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.Bytes;
import biz.teldeno.wpm.api.Ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class WebmetricsFtpModule implements WebmetricsModule {

    private WebmetricsDns dns;
    private JavaScriptFtp javaScriptFtp;
    private FTPClient ftpClient;
    /**
     * Guards ftpClient so setFtpClient, getFtpClient and shutdown all see one consistent
     * reference.
     */
    private Object lock = new Object();
    private WebmetricsControl control;
    private TestContext testContext;
    /**
     * Once true, every client stored afterwards gets the logging listener as well.
     */
    private boolean enableLogging;
    /**
     * Download cap of 2 * 1024 * 1024 = 2,097,152 bytes, enforced by copy.
     */
    private static int MAX_FILE_SIZE = 2 * 1024 * 1024;
    private static final int BUFFER = 4096;

    public WebmetricsFtpModule(WebmetricsDns dns,
            WebmetricsControl control, TestContext testContext) {
        this.dns = dns;
        this.control = control;
        this.testContext = testContext;
        this.javaScriptFtp = new JavaScriptFtp();
        this.enableLogging = false;
    }

    public Ftp getJavaScriptApi() {
        return javaScriptFtp;
    }

    /**
     * Errors from disconnect are ignored, so shutdown does not throw for them.
     */
    public void shutdown() {
        synchronized (lock) {
            if (ftpClient != null) {
                try {
                    ftpClient.disconnect();
                }
                catch (IOException f) {
                }
            }
        }
    }

    /**
     * Attaches the logging listener when logging was switched on earlier, so a client created
     * after enableLogging still logs.
     */
    private void setFtpClient(FTPClient ftpClient) {
        synchronized (lock) {
            this.ftpClient = ftpClient;
            if (enableLogging) {
                addLogging(ftpClient);
            }
        }
    }

    private FTPClient getFtpClient() {
        synchronized (lock) {
            return ftpClient;
        }
    }

    public void forceStop() {
        shutdown();
    }

    /**
     * Reuses the control's current HTTP client or opens one; here only its SSL context is used, by
     * connectSSL.
     */
    private WebmetricsHttpClient getHttpClient() {
        WebmetricsHttpClient httpClient = (WebmetricsHttpClient) control
                .getHttpClient();
        if (httpClient == null) {
            return control.openHttpClient();
        }
        return httpClient;
    }

    private void addLogging(FTPClient ftpClient) {
        // Each command sent and each reply received is trimmed and written to the control log.
        ftpClient.addProtocolCommandListener(new ProtocolCommandListener() {

            public void protocolCommandSent(ProtocolCommandEvent event) {
                control.log(event.getCommand().trim());
            }

            public void protocolReplyReceived(ProtocolCommandEvent event) {
                control.log(event.getMessage().trim());
            }
        });
    }

    /**
     * Sets the flag for future clients and attaches a listener to the current client straight
     * away; each call adds one more listener to that client.
     */
    private void enableLogging() {
        enableLogging = true;
        FTPClient client = getFtpClient();
        if (client != null) {
            addLogging(client);
        }
    }

    public class JavaScriptFtp implements Ftp {

        public void connect(String hostname) {
            // A port of -1 means the client's default, which is 21 for plain FTP.
            connect(hostname, -1);
        }

        public void connect(String hostname, int port) {

            // Cleared first so a previous failure is not reported against this attempt.
            testContext.failedHost = null;

            FTPClient ftpClient = new FTPClient();

            if (port == -1) {
                port = ftpClient.getDefaultPort();
            }

            // The client is stored before connecting, so after a failed connect, later calls and
            // shutdown see this new client, not the previous one.
            setFtpClient(ftpClient);

            try {
                ftpClient.connect(dns.resolve(hostname), port);
            }
            catch (IOException e) {
                testContext.failedHost = hostname;
                throw new RuntimeException(String.format(
                        "Unable to connect to %s:%d: %s", hostname, port, e
                                .getMessage()));
            }

            // New connections start in passive mode; setActive can switch to active mode
            // afterwards.
            ftpClient.enterLocalPassiveMode();
        }

        public void connectSSL(String hostname, boolean implicit) {
            connectSSL(hostname, -1, implicit);
        }

        public void connectSSL(String hostname, int port, boolean implicit) {

            testContext.failedHost = null;

            WebmetricsHttpClient httpClient = getHttpClient();

            // The FTPS client reuses the HTTP client's SSL context, so FTPS and HTTP share the
            // same TLS settings.
            FTPSClient ftpsClient = new FTPSClient(implicit, httpClient
                    .getSSLContext());

            if (port == -1) {
                port = ftpsClient.getDefaultPort();
            }

            setFtpClient(ftpsClient);

            try {
                ftpsClient.connect(dns.resolve(hostname), port);
            }
            catch (IOException e) {
                testContext.failedHost = hostname;
                throw new RuntimeException(String.format(
                        "Unable to connect to %s:%d: %s", hostname, port, e
                                .getMessage()));
            }

            ftpsClient.enterLocalPassiveMode();
        }

        public void login(String username, String password) {
            // Argument checks run before the connection check, so a null username is reported even
            // when not connected.
            if (username == null) {
                throw new RuntimeException("Username not set");
            }
            if (password == null) {
                throw new RuntimeException("Password not set");
            }
            FTPClient ftpClient = getFtpClient();
            if (ftpClient == null) {
                throw new RuntimeException(
                        "Login before connection established");
            }
            try {
                // login returns false for rejected credentials, and the server's reply text then
                // becomes the exception message.
                if (!ftpClient.login(username, password)) {
                    throw new RuntimeException(ftpClient.getReplyString());
                }
            }
            catch (IOException e) {
                throw new RuntimeException(String.format(
                        "Unable to login: %s", e.getMessage()));
            }
        }

        public int quit() {
            FTPClient ftpClient = getFtpClient();
            if (ftpClient == null) {
                throw new RuntimeException(
                        "Quit before connection established");
            }
            try {
                // Returns the FTP reply code the server sent in answer to QUIT.
                return ftpClient.quit();
            }
            catch (IOException e) {
                throw new RuntimeException(String.format("Unable to quit: %s",
                        e.getMessage()));
            }
        }

        public void cd(String directory) {
            FTPClient ftpClient = getFtpClient();
            if (ftpClient == null) {
                throw new RuntimeException("cd before connection established");
            }
            try {
                if (!ftpClient.changeWorkingDirectory(directory)) {
                    throw new RuntimeException(ftpClient.getReplyString());
                }
            }
            catch (IOException e) {
                throw new RuntimeException(String.format(
                        "Unable to cd: %s", e.getMessage()));
            }
        }

        public Bytes get(String filename) {
            FTPClient ftpClient = getFtpClient();
            try {
                BytesImpl result = new BytesImpl();
                // A null stream means the server refused the transfer, which is reported as a
                // missing file.
                InputStream is = ftpClient.retrieveFileStream(filename);
                if (is == null) {
                    throw new RuntimeException(String.format(
                            "File '%s' does not exist", filename));
                }
                // copy closes the data stream; completePendingCommand then reads the transfer's
                // final reply, so the next command gets its own.
                copy(is, result.getContent(), MAX_FILE_SIZE);
                // A file over MAX_FILE_SIZE makes copy throw a RuntimeException before this line
                // is reached.
                ftpClient.completePendingCommand();
                return result;
            }
            catch (IOException e) {
                throw new RuntimeException(String.format(
                        "Unable to download %s: %s", filename, e.getMessage()));
            }
        }

        public void setBinary(boolean binary) {
            FTPClient ftpClient = getFtpClient();
            if (ftpClient == null) {
                throw new RuntimeException(
                        "setBinary() called before connection established");
            }
            try {
                boolean success;
                // Sets the transfer type on the current client; a refusal by the server throws
                // with its reply text.
                if (binary) {
                    success = ftpClient
                            .setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                }
                else {
                    success = ftpClient
                            .setFileType(org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE);
                }
                if (!success) {
                    throw new RuntimeException(ftpClient.getReplyString());
                }
            }
            catch (IOException e) {
                throw new RuntimeException(String.format(
                        "Unable to set binary/ascii mode: %s", e.getMessage()));
            }
        }

        public String getLastResponse() {
            FTPClient ftpClient = getFtpClient();
            if (ftpClient == null) {
                // Returns an empty string instead of throwing when no connect has happened yet.
                return "";
            }
            return ftpClient.getReplyString();
        }

        public void enableLogging() {
            WebmetricsFtpModule.this.enableLogging();
        }

        public void setActive(boolean active) {
            // Switches the data connection mode of whichever client is current.
            FTPClient ftpClient = getFtpClient();
            if (active) {
                ftpClient.enterLocalActiveMode();
            }
            else {
                ftpClient.enterLocalPassiveMode();
            }
        }

    }

    /**
     * Adds each chunk to the running total before writing it, so a file of exactly maxBytes
     * passes. With the 2,097,152-byte cap, 512 full 4096-byte reads reach the cap exactly and are
     * accepted; one more byte throws. After a normal end of stream the output is closed first, and
     * the finally block closes the input even if that close fails.
     */
    private static void copy(InputStream in, OutputStream out, int maxBytes)
            throws IOException {

        byte[] buffer = new byte[BUFFER];
        int length;
        int currentBytes = 0;
        while ((length = in.read(buffer)) != -1) {
            currentBytes += length;
            if (currentBytes > maxBytes) {
                throw new RuntimeException(String.format(
                        "File exceeded limit %d", maxBytes));
            }
            out.write(buffer, 0, length);
        }
        try {
            out.close();
        }
        finally {
            in.close();
        }
    }
}
