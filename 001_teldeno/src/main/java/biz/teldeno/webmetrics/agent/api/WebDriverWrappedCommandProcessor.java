/*
 * Wraps Selenium's WebDriverCommandProcessor so it accepts Selenese commands it lacks. doCommand
 * substitutes ${name} variables saved by store commands and delays action commands by the speed
 * setting. Commands the processor knows pass straight through; otherwise verify, assert, waitFor
 * and store prefixes and their Not forms are mapped onto the processor's is/get accessors, and
 * AndWait commands become the base command followed by waitForPageToLoad. The timeout bounds those
 * waits, and cleanup() makes pending waits end early.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.api.seleneses.ContextMenu;
import biz.teldeno.webmetrics.agent.api.seleneses.ContextMenuAt;
import biz.teldeno.webmetrics.agent.api.seleneses.DragAndDropToObject;
import biz.teldeno.webmetrics.core.util.ThreadUtils;

import com.thoughtworks.selenium.SeleniumException;
import com.thoughtworks.selenium.webdriven.ElementFinder;
import com.thoughtworks.selenium.webdriven.JavascriptLibrary;
import com.thoughtworks.selenium.webdriven.WebDriverCommandProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a {@link WebDriverCommandProcessor} so that we can handle additional
 * commands (waitFor, verify, assert, store, ...AndWait and their Not forms).
 */
public class WebDriverWrappedCommandProcessor implements CleanableCommandProcessor {

    private WebmetricsControl control;
    private WebDriverCommandProcessor cp;
    /**
     * Delay in milliseconds before each action command; pauseForSpeed skips it when zero or
     * negative.
     */
    private long speed;

    /**
     * Milliseconds used by waitFor polling and by AndWait page loads.
     */
    private long timeout = 30000;
    /**
     * Variable name to value, filled by store commands and substituted as ${name} into later
     * arguments.
     */
    private Map<String, String> storedValues = new HashMap<String, String>();

    private static final int MAX_TIMEOUT = 120000;
    /**
     * Commands whose single argument is passed as input to the boolean check rather than compared
     * against the command's result.
     */
    private static final Set<String> SPECIAL_CHECKS = new HashSet<String>();
    
    /**
     * Set by cleanup(); wait conditions read it and report success, so pending waits return at
     * once without a timeout error.
     */
    private AtomicBoolean cleaningUp = new AtomicBoolean( false );
    
    static {
        // these require special logic since they only support one version
        SPECIAL_CHECKS.add("isElementPresent");
        SPECIAL_CHECKS.add("isChecked");
        SPECIAL_CHECKS.add("isCookiePresent");
        SPECIAL_CHECKS.add("isEditable");
        SPECIAL_CHECKS.add("isSomethingSelected");
        SPECIAL_CHECKS.add("isVisible");
        SPECIAL_CHECKS.add("isTextPresent");
    }
    
    /**
     * Creates a new WebDriverWrappedCommandProcessor wrapping the specified Selenium Webdriver
     * command processor.
     * @param control the WebmetricsControl
     * @param cp the underlying Selenium command processor
     */
    public WebDriverWrappedCommandProcessor(WebmetricsControl control, WebDriverCommandProcessor cp) {
        this.control = control;
        this.cp = cp;
        
        // Registering these makes isMethodAvailable report them, so doCommand passes them straight
        // to the processor.
        cp.addMethod("dragAndDropToObject", new DragAndDropToObject(new ElementFinder(new JavascriptLibrary())));
        cp.addMethod("contextMenu", new ContextMenu(new ElementFinder(new JavascriptLibrary())));
        cp.addMethod("contextMenuAt", new ContextMenuAt(new ElementFinder(new JavascriptLibrary())));
    }
    
    @Override
    public void cleanup() {
        // Probably won't stop something in the middle of executing, but can 
        // signal the wait timers to wake up if set to cleanup.
        cleaningUp.set(true);
    }
    
    @Override
    public void setSpeed(long speed) {
        this.speed = speed;
    }
    
    @Override
    public long getSpeed() {
        return this.speed;
    }
    
    @Override
    public void setTimeout(long timeout) {
        // Only values above MAX_TIMEOUT are rejected; accepted values also adjust the browser
        // timeout through the control.
        if (timeout > MAX_TIMEOUT) {
             throw new WebmetricsScriptException("There is a maximum timeout of " + MAX_TIMEOUT + "ms");
        }
        this.timeout = timeout;
        control.adjustBrowserTimeout(timeout);
    }
    
    @Override
    public long getTimeout() {
        return this.timeout;
    }

    public String getRemoteControlServerLocation() {
        return cp.getRemoteControlServerLocation();
    }
    
    private void pauseForSpeed() {
        if (speed > 0) {
            try {
                control.pause(speed);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it after the pause is
                // cut short.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Executes the specified command with the given arguments, replacing
     * stored variables in the arguments and emulating commands that the
     * underlying processor does not support directly.
     * 
     * @param commandName the selenium command
     * @param args the command arguments
     * @return the result of the selenium command
     */
    @Override
    public String doCommand(String commandName, String[] args) {

       // Do variable replacement
       for (Map.Entry<String, String> entry : storedValues.entrySet()) {
           // Rewrites the caller's args array in place; with stored user=bob, the argument
           // "${user}@x" becomes "bob@x".
           for (int i = 0; i < args.length; i++) {
               args[i] = args[i].replace("${" + entry.getKey() + "}", entry.getValue());
           }
       }

       // Only commands outside these prefixes, such as click or clickAndWait, pay the speed delay;
       // verifyTitle or getText run immediately.
       if (! (commandName.startsWith("wait") 
               || commandName.startsWith("pause") 
               || commandName.startsWith("open") 
               || commandName.startsWith("testComplete")
               || commandName.startsWith("allow") 
               || commandName.startsWith("capture")
               || commandName.startsWith("delete")
               || commandName.startsWith("get")
               || commandName.startsWith("is")
               || commandName.startsWith("store")
               || commandName.startsWith("verify")
               || commandName.startsWith("use")
               || commandName.startsWith("assert")
               || commandName.startsWith("set"))) {
           pauseForSpeed();
       }
       
        if (commandName.equals("pause")) {
            try {
                // The first argument is parsed as milliseconds.
                control.pause(Long.parseLong(args[0]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "OK";
        }
        
        if (commandName.startsWith("open")) {
            if (args.length > 0) {
                args[0] = ensureFullUrl(args[0]);
            }
        } 
        
        try {            
            // Native commands, including the three registered in the constructor, bypass all
            // emulation below.
            if (cp.isMethodAvailable(commandName)) {
                return cp.doCommand(commandName, args);
            } 
            if (isNotCommand(commandName)) { //first try replacing 'not' with inverse of command
                // For example "verifyNotTitle" becomes "verifyTitle"; only the first Not before a
                // capital is removed.
                String baseName = commandName.replaceFirst("Not([A-Z])", "$1");
                if (baseName.startsWith("waitFor")) {
                    waitForNot(baseName, args);
                    return null;
                }
                if (baseName.startsWith("verify") || baseName.startsWith("assert")) {
                    // A true check means the negated form failed, so the same "false" exception is
                    // thrown that the catch below turns into a message.
                    if (verify(baseName, args)) {
                        throw new SeleniumException("false");
                    } 
                    return null;
                }
                
                throw new RuntimeException("Command " + commandName + " not supported");
            } else if (commandName.startsWith("waitFor")) {
                waitFor(commandName, args);
                return null;
            } else if (commandName.startsWith("verify") || commandName.startsWith("assert")) {
                if (!verify(commandName, args)) {
                    throw new SeleniumException("false");
                }
                return null;
            } else if (commandName.startsWith("store")) {
                store(commandName, args);
                return null;
            }
            else if (commandName.endsWith("AndWait")) {
                // Strips the seven letters of "AndWait", so "clickAndWait" runs "click", then
                // waits for the page with the current timeout.
                String result = cp.doCommand(commandName.substring(0, commandName.length() - 7), args);
                cp.doCommand("waitForPageToLoad", new String[]{Long.toString(timeout)});
                return result;
            }
            throw new RuntimeException("Command " + commandName + " not supported");
        } catch (SeleniumException e) {
            // Only "false" results are converted; for verifyTitle with argument "Home" the message
            // is "Verification failed, verifyTitle('Home') is false". Other commands yielding
            // false return null, and any other Selenium error is rethrown.
            if ("false".equals(e.getMessage()) || "ERROR: false".equals(e.getMessage())) {
                if (commandName.startsWith("verify") || commandName.startsWith("assert")) {
                    String commandType = commandName.startsWith("verify") ? "Verification" : "Assertion";
                    String commandNameWithArgs = commandName + "(";
                    for (String arg : args) {
                        commandNameWithArgs += "'" + arg + "', ";
                    }
                    if (args.length > 0) {
                        // drop the trailing ", "
                        commandNameWithArgs = commandNameWithArgs.substring(0, commandNameWithArgs.length() - 2);
                    }
                    commandNameWithArgs += ")";
                    String message = commandType + " failed, " + commandNameWithArgs + " is false";
                    throw new WebmetricsScriptException(message);             
                }
                return null;
            }
            throw e;
        } catch (CommandNotFound e) {
            // Records the requested name so the exception's message identifies it.
            e.setCommand(commandName);
            throw e;
        }
    }

    private boolean verify(String commandName, String[] args) {
        // Assert commands also come here; since "assert" and "verify" are both six letters,
        // stripping by prefix length turns "assertTitle" into "Title" as well.
        String newCmd = getNewCommand("verify", commandName);

        return check(newCmd, args);
    }

    /**
     * No arguments: the accessor's boolean result. One argument: special checks take it as input,
     * others compare it to the no-argument result, so verifyTitle "Home" tests getTitle() equals
     * "Home". Two arguments: args[0] is input and args[1] the expected value. Comparison is exact
     * string equality.
     */
    private boolean check(String commandName, String[] args) {
        if (args.length == 0) {
            return cp.getBoolean(commandName, new String[] { });
        } else if (args.length == 1) {
            if (SPECIAL_CHECKS.contains(commandName)) {
                return cp.getBoolean(commandName, new String[] { args[0] });
            } else {
                return args[0].equals(cp.doCommand(commandName, new String[] { }));
            }
        }

        return args[1].equals(cp.doCommand(commandName, new String[] { args[0] }));
    }
    
    private void store(String commandName, String[] args) {        
        String newCmd = null;        
        // A plain store evaluates args[0] as an expression and saves it under args[1].
        if ("store".equals(commandName)) {
            newCmd = "getExpression";
        } else {
            newCmd = getNewCommand("store", commandName);
        }
        String val;
        String var;
        // With one argument it names the variable and the accessor takes no input; otherwise
        // args[0] is the input and args[1] the name.
        if (args.length == 1) {
            val = cp.doCommand(newCmd, new String[] { });
            var = args[0];
        } else {
            val = cp.doCommand(newCmd, new String[] { args[0] });
            var = args[1];
        }
        storedValues.put(var, val);
    }
    
    private void waitFor(String commandName, final String[] args) {
        final String newCmd = getNewCommand("waitFor", commandName);

        // Polls the check every 100 ms until it holds, cleanup starts, or the timeout passes.
        boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
            @Override
            public boolean checkCondition(long elapsedTimeInMs) {
                return cleaningUp.get() || check(newCmd, args);
            }
        }, TimeUnit.MILLISECONDS, timeout, TimeUnit.MILLISECONDS, 100);
        
        if (!result) {
            // This message is not "false", so doCommand rethrows it unchanged.
            throw new SeleniumException("Timed out after " + timeout + "ms");
            
        }
    }
    
    private void waitForNot(String commandName, final String[] args) {
        // Receives the name already stripped of Not, and waits until the check becomes false.
        final String newCmd = getNewCommand("waitFor", commandName);
        boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
            @Override
            public boolean checkCondition(long elapsedTimeInMs) {
                return cleaningUp.get() || !check(newCmd, args);
            }
        }, TimeUnit.MILLISECONDS, timeout, TimeUnit.MILLISECONDS, 100);

        if (!result) {
            throw new SeleniumException("Timed out after " + timeout + "ms");

        }
    }
    
    private String getNewCommand(String originalPrefix, String commandName) {
        // Strips the prefix by length, e.g. "waitForTitle" leaves "Title" for the is/get lookup.
        return getNewCommand(commandName.substring(originalPrefix.length()));
    }

    private boolean isNotCommand(String commandName) {
        // Needs a capital after Not, so "verifyNotChecked" matches but "verifyNoticeText" does
        // not.
        return commandName.matches(".*Not[A-Z].*");
    }

    private String getNewCommand(String commandName) {
        String isCmd = "is" + commandName;
        String getCmd = "get" + commandName;

        // The is form wins when both exist; if neither exists, CommandNotFound is thrown and
        // doCommand fills in the requested name.
        if (cp.isMethodAvailable(isCmd)) {
            return isCmd;
        } else if (cp.isMethodAvailable(getCmd)) {
            return getCmd;
        } else {
            throw new CommandNotFound();
        }
    }

    /**
     * If url does not contain a scheme separator ("://")
     * then prepend http://
     * 
     * @param url
     * @return full URL
     */
    private String ensureFullUrl(String url) {
        // Any string containing "://" is left untouched, whatever its scheme.
        if (!url.contains("://")) {
            return ("http://" + url); 
        } else { return url; } // assume is valid in some way
    }
    
    static class CommandNotFound extends RuntimeException {

        /**
         * Stays null until doCommand calls setCommand before rethrowing.
         */
        protected String commandName;
        
        @Override
        public String getMessage() {
            return "Could not find base command for " + commandName;
        }
        
        public void setCommand(String commandName) {
            this.commandName = commandName;
        }
    }
    
    public void setExtensionJs(String extensionJs) {
        cp.setExtensionJs(extensionJs);
    }

    public void start() {
        cp.start();
    }
    
    public void start(String browserString) {
        cp.start(browserString);
    }
    
    public void start(Object options) {
        cp.start(options);
    }
    
    public void stop() {
        cp.stop();
    }
    
    @Override
    public String getString(String commandName, String[] args) {
        // These accessors delegate directly, without variable substitution, speed delay or
        // emulation.
        return cp.getString(commandName, args);
    }
    
    @Override
    public String[] getStringArray(String commandName, String[] args) {
        return cp.getStringArray(commandName, args);
    }
    
    @Override
    public Number getNumber(String commandName, String[] args) {
        return cp.getNumber(commandName, args);
    }
    
    public Number[] getNumberArray(String commandName, String[] args) {
        return cp.getNumberArray(commandName, args);
    }
    
    @Override
    public boolean getBoolean(String commandName, String[] args) {
        return cp.getBoolean(commandName, args);
    }
    
    public boolean[] getBooleanArray(String commandName, String[] args) {
        return cp.getBooleanArray(commandName, args);
    }
}
