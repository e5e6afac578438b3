package biz.teldeno.webmetrics.agent.api;

import com.thoughtworks.selenium.HttpCommandProcessor;
import com.thoughtworks.selenium.SeleniumException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.openqa.selenium.net.Urls;

/**
 * Our implementation of the CommandProcessor interface.
 */
public class WebmetricsCommandProcessor extends HttpCommandProcessor implements CleanableCommandProcessor,
        ActiveBrowserInterface {

    private WebmetricsControl control;

    private MonitoringUnitCounter monitoringUnitCounter;
    
    private long timeout = 30000;

    private static final int MAX_TIMEOUT = 120000;

    String pathToServlet;
    HttpURLConnection uc;
    Writer wr = null;
    Reader rdr = null;
    String sessionId = null;

    long speed = 0l;
    
    private void pauseForSpeed() {
        if (speed > 0) {
            try {
                control.pause(speed);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public WebmetricsCommandProcessor(WebmetricsControl control, String serverHost, int serverPort,
        String browserStartCommand, String browserURL) {
        super(serverHost, serverPort, browserStartCommand, browserURL);
        this.control = control;
        String rcServerLocation = serverHost + ":" + Integer.toString(serverPort);
        pathToServlet = "http://" + rcServerLocation + "/selenium-server/driver/";
    }

    @Override
    public void cleanup() {
        closeResources(uc, wr, rdr);
    }

    /**
     * Calls super.doCommand while wrapping the call with a try-catch block.
     * 
     * Commands that act on the page are delayed by the configured speed first, and 'pause' is handled here
     * without calling Selenium.
     * 
     * @see com.thoughtworks.selenium.CommandProcessor#doCommand(java.lang.String, java.lang.String[])
     * 
     * @param commandName
     *            String representing a command to be run in Selenium
     * @param args
     *            the arguments of the command
     * @return the String result of running the command in Selenium, or null if a command other than a
     *         verification or assertion returned false
     * @throws WebmetricsScriptException - if a verification or assertion fails or if Selenium reports a timeout
     * @throws SeleniumException - for any other Selenium error
     */
    @Override
    public String doCommand(String commandName, String[] args) {
        
        if (commandName != null) {
            // Page-acting commands (click, type and so on) are delayed by the configured speed;
            // waits, reads, checks, setters and 'pause' itself run without the delay.
            if (!(commandName.startsWith("wait") || commandName.startsWith("pause")
                    || commandName.startsWith("open") || commandName.startsWith("testComplete")
                    || commandName.startsWith("allow") || commandName.startsWith("capture")
                    || commandName.startsWith("delete") || commandName.startsWith("get")
                    || commandName.startsWith("is") || commandName.startsWith("store")
                    || commandName.startsWith("verify") || commandName.startsWith("use") || commandName.startsWith("assert") || commandName.startsWith("set")))
                pauseForSpeed();
            // 'pause' never reaches the server; args[0] must parse as a long number of
            // milliseconds, otherwise NumberFormatException escapes.
            if (commandName.equals("pause")) {
                try {
                    control.pause(Long.parseLong(args[0]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "OK";
            }
        }
        
        String[] specialWaitFors = new String[]{"waitForCondition", "waitForFrameToLoad", "waitForPageToLoad", "waitForPopUp"}; 

        try {
            return super.doCommand(commandName, args);
        } catch (SeleniumException e) {

            // A 'false' result arrives as an exception; only verify and assert commands turn it
            // into a failure, any other command returns null.
            if ("false".equals(e.getMessage()) || "ERROR: false".equals(e.getMessage())) {
                // Special case here, instead of throwing a new SeleniumException for 'false' returned for verify
                // commands, throw a WebmetricsScriptException.
                if (commandName.startsWith("verify") || commandName.startsWith("assert")) {
                    String commandType = commandName.startsWith("verify") ? "Verification" : "Assertion";
                    String commandNameWithArgs = getCommandNameWithArgs(commandName, args);

                    String message = commandType + " failed, " + commandNameWithArgs + " is false";
                    throw new WebmetricsScriptException(message);
                }
                return null;
            }
            // The Selenium API doesn't handle timeouts in a very descriptive way,
            // in all cases, throwing a SeleniumException with the message
            // 'Timed out ...'.
            if (e.getMessage().startsWith("Timed out")) {
                String commandNameWithArgs = getCommandNameWithArgs(commandName, args);
                String message = commandNameWithArgs + " " + e.getMessage().toLowerCase();
                throw new WebmetricsScriptException(message);
            }
            // Otherwise simply rethrow the existing selenium exception
            throw e;
        }
    }

    /**
     * Renders a command for messages, e.g. type with ["q","x"] gives "type('q', 'x')"; no
     * arguments give "type()".
     */
    private static String getCommandNameWithArgs(String commandName, String[] args) {

        String commandNameWithArgs = commandName + "(";
        for (String arg : args) {
            commandNameWithArgs += "'" + arg + "', ";
        }

        // Remove the last comma
        if (args.length > 0) {
            // Drops the trailing ", " left by the loop; skipped when there are no arguments, since
            // nothing was appended.
            commandNameWithArgs = commandNameWithArgs.substring(0, commandNameWithArgs.length() - 2);
        }
        commandNameWithArgs += ")";

        return commandNameWithArgs;
    }

    /**
     * Posts the command to the driver servlet, repeating on every 301 with the Location header as
     * the new target. The new path is kept in pathToServlet, so later commands go straight to it.
     */
    protected String getCommandResponseAsString(String command) throws IOException {
        String responseString = null;
        // Starting at 301 makes the loop body run at least once.
        int responsecode = 301;
        uc = null;
        // follow 301 redirects until the servlet answers
        while (responsecode == 301) {
            URL result = new URL(pathToServlet);
            String body = buildCommandBody(command);

            try {

                uc = getHttpUrlConnection(result);
                uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                // Redirects are followed by hand so the command body is posted again to the new
                // location.
                uc.setInstanceFollowRedirects(false);
                uc.setDoOutput(true);

                wr = getOutputStreamWriter(uc);
                wr.write(body);
                wr.flush();

                responsecode = getResponseCode(uc);

                if (responsecode == 301) {
                    pathToServlet = uc.getHeaderField("Location");
                } else if (responsecode != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 or 301 ends the loop through this call, leaving
                    // responseString unset.
                    throwAssertionFailureExceptionOrError(uc.getResponseMessage());
                } else {
                    rdr = getInputStreamReader(uc);
                    responseString = stringContentsOfInputStream(rdr);
                }
            } finally {

                // Streams are closed on every pass, including redirects and failures; cleanup()
                // closes the same fields again later.
                closeResources(uc, wr, rdr);

            } // try
        }
        return responseString;
    }

    /**
     * Reads the reader to its end one char at a time and always closes it, even when a read fails.
     */
    private String stringContentsOfInputStream(Reader rdr) throws IOException {
        StringBuffer sb = new StringBuffer();
        try {
            int c;
            while ((c = rdr.read()) != -1) {
                sb.append((char)c);
            }
            return sb.toString();
        } finally {
            rdr.close();
        }
    }

    private String buildCommandBody(String command) {
        StringBuffer sb = new StringBuffer();
        sb.append(command);
        // Until a session has started no sessionId is sent; afterwards it is URL-encoded and
        // appended to every command.
        if (sessionId != null) {
            sb.append("&sessionId=");
            sb.append(Urls.urlEncode(sessionId));
        }
        return sb.toString();
    }

    /**
     * Over-rides super.setSessionInProgress, saving the session id for all commands
     */
    @Override
    protected void setSessionInProgress(String result) {
        super.setSessionInProgress(result);
        // The id is kept here because buildCommandBody adds it to every request.
        this.sessionId = result;
    }
    
    @Override
    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSpeed() {
        return this.speed;
    }
    
    @Override
    public void setTimeout(long timeout) {
        // Timeouts above 120000 ms are rejected and leave the stored timeout unchanged.
        if (timeout > MAX_TIMEOUT) {
            throw new WebmetricsScriptException("There is a maximum timeout of " + MAX_TIMEOUT + "ms");
        } else {
            this.timeout = timeout;
        }

        // adjust the browser timeout
        control.adjustBrowserTimeout(timeout);
    }

    @Override
    public void closeBrowser() {
        this.stop();
    }

    @Override
    public void forceStop() {
        cleanup();
    }

    @Override
    public void setMonitoringUnitCounter(
            MonitoringUnitCounter monitoringUnitCounter) {
        this.monitoringUnitCounter = monitoringUnitCounter;
    }

    @Override
    public void endStep() {
        // Page views are counted only once a counter has been set.
        if (monitoringUnitCounter != null) {
            monitoringUnitCounter.incrementPageViews();
        }
    }

    @Override
    public long getTimeout() {
        return this.timeout;
    }
}
