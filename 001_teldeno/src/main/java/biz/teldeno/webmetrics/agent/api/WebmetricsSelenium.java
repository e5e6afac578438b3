/*
 * Adapts the Selenium RC client API to a CleanableCommandProcessor. Nearly every action, verify,
 * assert, waitFor and store method puts its arguments into a String array and sends it under the
 * matching command name through doCommandEx, which can log begin and end timings around the
 * processor call. Query methods (get*, is*) skip that helper and ask the processor directly for a
 * String, boolean, String array or Number, so this class never times them. Speed and timeout are
 * kept on the processor itself: setSpeed only stores a parsed number there, setTimeout both sends
 * a command and stores the parsed value, and flexMonkey reads the stored timeout when it builds a
 * helper. setSpeedAndWait, pauseAndWait and setTimeoutAndWait throw instead of sending anything.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.LogUtil;
import biz.teldeno.wpm.api.Selenium;

import com.thoughtworks.selenium.DefaultSelenium;

import org.openqa.selenium.WebDriver;

/**
 * Subclasses DefaultSelenium and hands it the same processor, so any Selenium method not
 * overridden below still runs through the superclass against that shared processor. The methods
 * declared here route commands through doCommandEx or the processor getters instead.
 */
public class WebmetricsSelenium extends DefaultSelenium implements Selenium {
  /**
   * Shared by all instances. It is written to only from doCommandEx, and only when
   * WebmetricsHttpClient.LOG_TIMINGS is true, for the BEGIN line of each timed command.
   */
  private final static Log LOG = new Log(WebmetricsSelenium.class);
  /**
   * The same object that goes to the superclass constructor. Besides running commands, it holds
   * the speed and timeout values that setSpeed, getSpeed, setTimeout and flexMonkey write and
   * read, and it is the object that cleanup delegates to.
   */
  private CleanableCommandProcessor commandProcessor;
  private WebmetricsProxyHandler handler;

  /**
   * Neither argument is checked here. The processor ends up both in the superclass and in
   * commandProcessor, so inherited methods and these overrides talk to one instance.
   */
  public WebmetricsSelenium(CleanableCommandProcessor processor,
      WebmetricsProxyHandler handlerArg) {
    // This must be the first statement, as Java requires. It gives DefaultSelenium the same
    // processor, so inherited methods and these overrides act on one processor.
    super(processor);
    commandProcessor = processor;
    handler = handlerArg;
  }

  /**
   * Delegates wholly to the processor's own cleanup and returns. It sends nothing through
   * doCommandEx, so no timing line is written for it even when LOG_TIMINGS is on.
   */
  public void cleanup() {
    commandProcessor.cleanup();
  }

  /**
   * Callers pass only the URL, but the processor receives two arguments: the URL followed by a
   * literal "true". Every open from this class, including openAndWait, carries that second value.
   */
  @Override
  public void open(String url) {
    doCommandEx("open", new String[] { url, "true" });

  }

  /**
   * No separate openAndWait command is issued. This simply calls open, so both methods produce the
   * same two-argument open command and the same timing log.
   */
  @Override
  public void openAndWait(String url) {
    open(url);
  }


  /**
   * Builds a fresh WebmetricsFlashSelenium on each call, bound to this instance and the given
   * movie ID. Nothing is cached, so two calls with the same ID return two separate objects.
   */
  @Override
  public WebmetricsFlashSelenium flash(String movieID) {
    return new WebmetricsFlashSelenium(this, movieID);
  }



  /**
   * Always returns null. Code written against the Selenium interface must not expect a WebDriver
   * from this implementation and should check the result before using it.
   */
  @Override
  public WebDriver getWebDriver() {
    return null;
  }

  /**
   * Passes whatever the processor's getTimeout returns at the moment of the call. Calling
   * setTimeout first therefore sets the timeout a new helper is built with, for example the value
   * stored from "30000".
   */
  public WebmetricsFlexMonkey flexMonkey(String movieID) {
    return new WebmetricsFlexMonkey(this, commandProcessor.getTimeout(), movieID);
  }

  /**
   * The three start overloads do nothing. No command reaches the processor and no state in this
   * class changes, so calling any of them has no effect on the processor.
   */
  public void start() {
  }

  public void start(String optionsString) {
  }

  public void start(Object optionsObject) {
  }

  /**
   * Not sent as a command. The string is parsed with Long.valueOf and stored on the processor:
   * "250" stores 250, and getSpeed then returns "250". A non-integer such as "1.5", or null,
   * throws NumberFormatException before the processor is touched.
   */
  @Override
  public void setSpeed(String value) {
    commandProcessor.setSpeed(Long.valueOf(value));
  }

  /**
   * Throws UnsupportedOperationException on every call, so scripts must use setSpeed. Unlike most
   * AndWait variants in this class, nothing is forwarded to the processor.
   */
  @Override
  public void setSpeedAndWait(String value) {
    throw new UnsupportedOperationException();
  }

  /**
   * The wait time is forwarded as an unparsed string. The processor's stored speed and timeout are
   * neither read nor changed by this call.
   */
  @Override
  public void pause(String waitTime) {
    doCommandEx("pause", new String[] { waitTime });

  }

  /**
   * Rejected outright with UnsupportedOperationException. The plain pause is the only form this
   * class supports.
   */
  @Override
  public void pauseAndWait(String waitTime) {
    throw new UnsupportedOperationException();
  }

  /**
   * Updates the timeout in two places, in this order: first the command goes through doCommandEx,
   * then the same string is parsed with Long.parseLong and stored on the processor, where
   * flexMonkey later reads it.
   */
  @Override
  public void setTimeout(String timeout) {
    // Sent first. If doCommand throws here, the parse below never runs and the processor's stored
    // timeout keeps its previous value.
    doCommandEx("setTimeout", new String[] { timeout });

    // Runs only after the command has returned. "30000" stores 30000. A non-numeric string has
    // already been sent as a command by this point, and then parseLong throws
    // NumberFormatException, so the stored value is not updated.
    commandProcessor.setTimeout(Long.parseLong(timeout));
  }

  public void setTimeoutAndWait(String timeout) {
    throw new UnsupportedOperationException();
  }

  /**
   * Asks the processor for a string result with an empty argument array rather than going through
   * doCommandEx, so the call is not timed. The processor's result is returned as it comes.
   */
  public String captureScreenshotToString() {
    return commandProcessor.getString("captureScreenshotToString", new String[0]);
  }

  /**
   * Typical action wrapper. The command name matches the method name and the locator is the only
   * argument. The actions below follow this shape, differing only in name and argument count, and
   * return nothing, so a failure can reach the caller only as an exception.
   */
  @Override
  public void click(String locator) {
    doCommandEx("click", new String[] { locator });

  }

  /**
   * Sent under its own clickAndWait name rather than built here from click plus a wait. Any
   * waiting therefore depends on how the processor handles that name, unlike openAndWait, which
   * collapses to open.
   */
  @Override
  public void clickAndWait(String locator) {
    doCommandEx("clickAndWait", new String[] { locator });

  }

  @Override
  public void doubleClick(String locator) {
    doCommandEx("doubleClick", new String[] { locator });

  }

  @Override
  public void doubleClickAndWait(String locator) {
    doCommandEx("doubleClickAndWait", new String[] { locator });

  }

  /**
   * Context-menu wrappers send only the locator. The ...At forms further down add a coordinate
   * string as the second argument.
   */
  @Override
  public void contextMenu(String locator) {
    doCommandEx("contextMenu", new String[] { locator });

  }

  @Override
  public void contextMenuAndWait(String locator) {
    doCommandEx("contextMenuAndWait", new String[] { locator });

  }

  /**
   * A single-argument overload with no coordinates. It calls click, so the command sent is a plain
   * click, not clickAt, and no offset ever travels along this path.
   */
  public void clickAt(String locator) {
    this.click(locator);
  }

  /**
   * The coordinates travel as one string in the second slot, exactly as given. Nothing here
   * splits, parses or range-checks them.
   */
  @Override
  public void clickAt(String locator, String coordString) {
    doCommandEx("clickAt", new String[] { locator, coordString });

  }

  @Override
  public void clickAtAndWait(String locator, String coordString) {
    doCommandEx("clickAtAndWait", new String[] { locator, coordString });

  }

  /**
   * Same locator-then-coordinates layout as clickAt. Only the command name changes, and the
   * AndWait form again goes out under its own name.
   */
  @Override
  public void doubleClickAt(String locator, String coordString) {
    doCommandEx("doubleClickAt", new String[] { locator, coordString });

  }

  @Override
  public void doubleClickAtAndWait(String locator, String coordString) {
    doCommandEx("doubleClickAtAndWait", new String[] { locator, coordString });

  }

  @Override
  public void contextMenuAt(String locator, String coordString) {
    doCommandEx("contextMenuAt", new String[] { locator, coordString });

  }

  @Override
  public void contextMenuAtAndWait(String locator, String coordString) {
    doCommandEx("contextMenuAtAndWait", new String[] { locator, coordString });

  }

  /**
   * The event name goes as the second argument. The wrapper does not check it against any list of
   * event types before sending it.
   */
  @Override
  public void fireEvent(String locator, String eventName) {
    doCommandEx("fireEvent", new String[] { locator, eventName });

  }

  /**
   * Calls the processor's doCommand directly instead of doCommandEx. Unlike fireEvent, this
   * command therefore never produces BEGIN or END timing lines, even when LOG_TIMINGS is on.
   */
  @Override
  public void fireEventAndWait(String locator, String eventName) {
    commandProcessor.doCommand("fireEventAndWait", new String[] { locator, eventName });

  }

  /**
   * Focus takes only the locator. Like the other AndWait forms here, focusAndWait is forwarded
   * under its own command name.
   */
  @Override
  public void focus(String locator) {
    doCommandEx("focus", new String[] { locator });

  }

  @Override
  public void focusAndWait(String locator) {
    doCommandEx("focusAndWait", new String[] { locator });

  }

  /**
   * Locator first, key sequence second. The key sequence is passed on unchanged, and the same pair
   * order holds for keyDown and keyUp below.
   */
  public void keyPress(String locator, String keySequence) {
    doCommandEx("keyPress", new String[] { locator, keySequence });

  }

  public void keyPressAndWait(String locator, String keySequence) {
    doCommandEx("keyPressAndWait", new String[] { locator, keySequence });

  }

  /**
   * Modifier commands take no arguments, so an empty array rather than null is passed. The same
   * holds for the meta, alt and control variants that follow.
   */
  public void shiftKeyDown() {
    doCommandEx("shiftKeyDown", new String[0]);

  }

  public void shiftKeyDownAndWait() {
    doCommandEx("shiftKeyDownAndWait", new String[0]);

  }

  public void shiftKeyUp() {
    doCommandEx("shiftKeyUp", new String[0]);

  }

  public void shiftKeyUpAndWait() {
    doCommandEx("shiftKeyUpAndWait", new String[0]);

  }

  public void metaKeyDown() {
    doCommandEx("metaKeyDown", new String[0]);

  }

  public void metaKeyDownAndWait() {
    doCommandEx("metaKeyDownAndWait", new String[0]);

  }

  public void metaKeyUp() {
    doCommandEx("metaKeyUp", new String[0]);

  }

  public void metaKeyUpAndWait() {
    doCommandEx("metaKeyUpAndWait", new String[0]);

  }

  /**
   * Nothing in this class records which modifier keys are down. Pairing each ...KeyDown with the
   * matching ...KeyUp is left to the caller's sequence of calls.
   */
  public void altKeyDown() {
    doCommandEx("altKeyDown", new String[0]);

  }

  public void altKeyDownAndWait() {
    doCommandEx("altKeyDownAndWait", new String[0]);

  }

  public void altKeyUp() {
    doCommandEx("altKeyUp", new String[0]);

  }

  public void altKeyUpAndWait() {
    doCommandEx("altKeyUpAndWait", new String[0]);

  }

  public void controlKeyDown() {
    doCommandEx("controlKeyDown", new String[0]);

  }

  public void controlKeyDownAndWait() {
    doCommandEx("controlKeyDownAndWait", new String[0]);

  }

  public void controlKeyUp() {
    doCommandEx("controlKeyUp", new String[0]);

  }

  public void controlKeyUpAndWait() {
    doCommandEx("controlKeyUpAndWait", new String[0]);

  }

  /**
   * Same locator-then-key-sequence order as keyPress. Only the command name differs, and keyUp
   * below mirrors it.
   */
  public void keyDown(String locator, String keySequence) {
    doCommandEx("keyDown", new String[] { locator, keySequence });

  }

  public void keyDownAndWait(String locator, String keySequence) {
    doCommandEx("keyDownAndWait", new String[] { locator, keySequence });

  }

  public void keyUp(String locator, String keySequence) {
    doCommandEx("keyUp", new String[] { locator, keySequence });

  }

  public void keyUpAndWait(String locator, String keySequence) {
    doCommandEx("keyUpAndWait", new String[] { locator, keySequence });

  }

  /**
   * Mouse wrappers from here on send only the locator, or the locator plus a coordinate string for
   * the ...At forms. None of them track pointer position locally.
   */
  @Override
  public void mouseOver(String locator) {
    doCommandEx("mouseOver", new String[] { locator });

  }

  @Override
  public void mouseOverAndWait(String locator) {
    doCommandEx("mouseOverAndWait", new String[] { locator });

  }

  @Override
  public void mouseOut(String locator) {
    doCommandEx("mouseOut", new String[] { locator });

  }

  @Override
  public void mouseOutAndWait(String locator) {
    doCommandEx("mouseOutAndWait", new String[] { locator });
  }

  @Override
  public void mouseDown(String locator) {
    doCommandEx("mouseDown", new String[] { locator });

  }

  @Override
  public void mouseDownAndWait(String locator) {
    doCommandEx("mouseDownAndWait", new String[] { locator });

  }

  /**
   * The right-button variant is a distinct command name, not a flag on mouseDown, so the processor
   * has to recognise mouseDownRight by that name.
   */
  @Override
  public void mouseDownRight(String locator) {
    doCommandEx("mouseDownRight", new String[] { locator });

  }

  @Override
  public void mouseDownRightAndWait(String locator) {
    doCommandEx("mouseDownRightAndWait", new String[] { locator });

  }

  /**
   * The locator and coordinate string go as two positional arguments. The coordinates are not
   * validated here, so a malformed string is sent as given.
   */
  @Override
  public void mouseDownAt(String locator, String coordString) {
    doCommandEx("mouseDownAt", new String[] { locator, coordString });

  }

  @Override
  public void mouseDownAtAndWait(String locator, String coordString) {
    doCommandEx("mouseDownAtAndWait", new String[] { locator, coordString });

  }

  @Override
  public void mouseDownRightAt(String locator, String coordString) {
    doCommandEx("mouseDownRightAt", new String[] { locator, coordString });

  }

  @Override
  public void mouseDownRightAtAndWait(String locator, String coordString) {
    doCommandEx("mouseDownRightAtAndWait", new String[] { locator, coordString });

  }

  /**
   * mouseUp and its right-button and ...At variants mirror the mouseDown family argument for
   * argument. Only the command names differ.
   */
  @Override
  public void mouseUp(String locator) {
    doCommandEx("mouseUp", new String[] { locator });

  }

  @Override
  public void mouseUpAndWait(String locator) {
    doCommandEx("mouseUpAndWait", new String[] { locator });

  }

  @Override
  public void mouseUpRight(String locator) {
    doCommandEx("mouseUpRight", new String[] { locator });

  }

  @Override
  public void mouseUpRightAndWait(String locator) {
    doCommandEx("mouseUpRightAndWait", new String[] { locator });

  }

  @Override
  public void mouseUpAt(String locator, String coordString) {
    doCommandEx("mouseUpAt", new String[] { locator, coordString });

  }

  @Override
  public void mouseUpAtAndWait(String locator, String coordString) {
    doCommandEx("mouseUpAtAndWait", new String[] { locator, coordString });

  }

  @Override
  public void mouseUpRightAt(String locator, String coordString) {
    doCommandEx("mouseUpRightAt", new String[] { locator, coordString });

  }

  @Override
  public void mouseUpRightAtAndWait(String locator, String coordString) {
    doCommandEx("mouseUpRightAtAndWait", new String[] { locator, coordString });

  }

  /**
   * mouseMove takes the locator alone, and mouseMoveAt adds coordinates. Neither changes the mouse
   * speed set through setMouseSpeed.
   */
  @Override
  public void mouseMove(String locator) {
    doCommandEx("mouseMove", new String[] { locator });

  }

  @Override
  public void mouseMoveAndWait(String locator) {
    doCommandEx("mouseMoveAndWait", new String[] { locator });

  }

  @Override
  public void mouseMoveAt(String locator, String coordString) {
    doCommandEx("mouseMoveAt", new String[] { locator, coordString });

  }

  @Override
  public void mouseMoveAtAndWait(String locator, String coordString) {
    doCommandEx("mouseMoveAtAndWait", new String[] { locator, coordString });

  }

  /**
   * The value is sent as the second argument with no escaping or trimming. A null value goes into
   * the array as null, because no check is made here.
   */
  @Override
  public void type(String locator, String value) {
    doCommandEx("type", new String[] { locator, value });

  }

  @Override
  public void typeAndWait(String locator, String value) {
    doCommandEx("typeAndWait", new String[] { locator, value });

  }

  /**
   * Sent as typeKeys, a separate command from type, so whatever difference exists between the two
   * lies in how the processor handles each name.
   */
  @Override
  public void typeKeys(String locator, String value) {
    doCommandEx("typeKeys", new String[] { locator, value });

  }

  @Override
  public void typeKeysAndWait(String locator, String value) {
    doCommandEx("typeKeysAndWait", new String[] { locator, value });

  }

  /**
   * Answers from the processor's stored speed, not through a getSpeed command, and converts it
   * with String.valueOf. After setSpeed("250") this returns "250".
   */
  @Override
  public String getSpeed() {
    return String.valueOf(commandProcessor.getSpeed());
  }

  /**
   * Unlike getSpeed, the verify, assert, waitFor and store speed variants are sent as commands.
   * They rely on whatever the processor does for those names, not on this class comparing the
   * locally stored number.
   */
  @Override
  public void verifySpeed(String pattern) {
    doCommandEx("verifySpeed", new String[] { pattern });

  }

  @Override
  public void assertSpeed(String pattern) {
    doCommandEx("assertSpeed", new String[] { pattern });

  }

  @Override
  public void verifyNotSpeed(String pattern) {
    doCommandEx("verifyNotSpeed", new String[] { pattern });

  }

  @Override
  public void assertNotSpeed(String pattern) {
    doCommandEx("assertNotSpeed", new String[] { pattern });

  }

  /**
   * waitFor forms are forwarded like any other command. Any polling or waiting happens inside the
   * processor call, and doCommandEx times the whole wait when logging is on.
   */
  @Override
  public void waitForSpeed(String pattern) {
    doCommandEx("waitForSpeed", new String[] { pattern });

  }

  @Override
  public void waitForNotSpeed(String pattern) {
    doCommandEx("waitForNotSpeed", new String[] { pattern });

  }

  /**
   * The variable name is the only argument. The store family passes the name of the variable to
   * fill, never a pattern.
   */
  @Override
  public void storeSpeed(String variableName) {
    doCommandEx("storeSpeed", new String[] { variableName });

  }

  /**
   * check and uncheck are separate commands with the locator only. The current checked state is
   * not read first.
   */
  @Override
  public void check(String locator) {
    doCommandEx("check", new String[] { locator });

  }

  @Override
  public void checkAndWait(String locator) {
    doCommandEx("checkAndWait", new String[] { locator });

  }

  @Override
  public void uncheck(String locator) {
    doCommandEx("uncheck", new String[] { locator });

  }

  @Override
  public void uncheckAndWait(String locator) {
    doCommandEx("uncheckAndWait", new String[] { locator });

  }

  /**
   * Select locator first, option locator second. The addSelection and removeSelection pairs below
   * keep that order.
   */
  @Override
  public void select(String selectLocator, String optionLocator) {
    doCommandEx("select", new String[] { selectLocator, optionLocator });

  }

  @Override
  public void selectAndWait(String selectLocator, String optionLocator) {
    doCommandEx("selectAndWait", new String[] { selectLocator, optionLocator });

  }

  @Override
  public void addSelection(String locator, String optionLocator) {
    doCommandEx("addSelection", new String[] { locator, optionLocator });

  }

  @Override
  public void addSelectionAndWait(String locator, String optionLocator) {
    doCommandEx("addSelectionAndWait", new String[] { locator, optionLocator });

  }

  @Override
  public void removeSelection(String locator, String optionLocator) {
    doCommandEx("removeSelection", new String[] { locator, optionLocator });

  }

  @Override
  public void removeSelectionAndWait(String locator, String optionLocator) {
    doCommandEx("removeSelectionAndWait", new String[] { locator, optionLocator });

  }

  /**
   * Takes only the list locator, since no single option is named.
   */
  @Override
  public void removeAllSelections(String locator) {
    doCommandEx("removeAllSelections", new String[] { locator });

  }

  @Override
  public void removeAllSelectionsAndWait(String locator) {
    doCommandEx("removeAllSelectionsAndWait", new String[] { locator });

  }

  /**
   * Only the form locator is sent. Any page load that follows is waited on only by the
   * submitAndWait form, through its own command name.
   */
  @Override
  public void submit(String formLocator) {
    doCommandEx("submit", new String[] { formLocator });

  }

  @Override
  public void submitAndWait(String formLocator) {
    doCommandEx("submitAndWait", new String[] { formLocator });

  }

  /**
   * URL first, window ID second. The order matters because the processor receives positional
   * arguments only.
   */
  @Override
  public void openWindow(String url, String windowID) {
    doCommandEx("openWindow", new String[] { url, windowID });

  }

  @Override
  public void openWindowAndWait(String url, String windowID) {
    doCommandEx("openWindowAndWait", new String[] { url, windowID });

  }

  /**
   * Switches which window later commands address. The switch is kept by whatever handles the
   * command, since this class stores no current-window value.
   */
  @Override
  public void selectWindow(String windowID) {
    doCommandEx("selectWindow", new String[] { windowID });

  }

  @Override
  public void selectWindowAndWait(String windowID) {
    doCommandEx("selectWindowAndWait", new String[] { windowID });

  }

  /**
   * Frame selection likewise stores nothing locally. The locator is forwarded and later commands
   * rely on the processor having applied it.
   */
  @Override
  public void selectFrame(String locator) {
    doCommandEx("selectFrame", new String[] { locator });

  }

  @Override
  public void selectFrameAndWait(String locator) {
    doCommandEx("selectFrameAndWait", new String[] { locator });

  }

  /**
   * Evaluated through getBoolean rather than doCommandEx, so the result comes back as a Java
   * boolean and the call is not timed. The current frame string comes before the target.
   */
  public boolean getWhetherThisFrameMatchFrameExpression(String currentFrameString, String target) {
    return commandProcessor.getBoolean("getWhetherThisFrameMatchFrameExpression", new String[] {
        currentFrameString, target });
  }

  /**
   * Three positional arguments: current frame, target, then pattern. The verify, assert and
   * waitFor forms below all keep this order.
   */
  public void verifyWhetherThisFrameMatchFrameExpression(String currentFrameString, String target,
      String pattern) {
    doCommandEx("verifyWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, pattern });

  }
  public void assertWhetherThisFrameMatchFrameExpression(String currentFrameString, String target,
      String pattern) {
    doCommandEx("assertWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, pattern });

  }
  public void verifyNotWhetherThisFrameMatchFrameExpression(String currentFrameString,
      String target, String pattern) {
    doCommandEx("verifyNotWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, pattern });

  }
  public void assertNotWhetherThisFrameMatchFrameExpression(String currentFrameString,
      String target, String pattern) {
    doCommandEx("assertNotWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, pattern });

  }
  public void waitForWhetherThisFrameMatchFrameExpression(String currentFrameString, String target,
      String pattern) {
    doCommandEx("waitForWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, pattern });

  }
  public void waitForNotWhetherThisFrameMatchFrameExpression(String currentFrameString,
      String target, String pattern) {
    doCommandEx("waitForNotWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, pattern });

  }
  /**
   * The last slot carries the variable name in place of a pattern.
   */
  public void storeWhetherThisFrameMatchFrameExpression(String currentFrameString, String target,
      String variableName) {
    doCommandEx("storeWhetherThisFrameMatchFrameExpression", new String[] { currentFrameString,
        target, variableName });

  }

  /**
   * Window counterpart of the frame check above, with the same two-argument layout and the same
   * untimed boolean path.
   */
  public boolean getWhetherThisWindowMatchWindowExpression(String currentWindowString, String target) {
    return commandProcessor.getBoolean("getWhetherThisWindowMatchWindowExpression", new String[] {
        currentWindowString, target });
  }

  public void verifyWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String pattern) {
    doCommandEx("verifyWhetherThisWindowMatchWindowExpression", new String[] { currentWindowString,
        target, pattern });

  }

  public void assertWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String pattern) {
    doCommandEx("assertWhetherThisWindowMatchWindowExpression", new String[] { currentWindowString,
        target, pattern });

  }

  public void verifyNotWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String pattern) {
    doCommandEx("verifyNotWhetherThisWindowMatchWindowExpression", new String[] {
        currentWindowString, target, pattern });

  }

  public void assertNotWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String pattern) {
    doCommandEx("assertNotWhetherThisWindowMatchWindowExpression", new String[] {
        currentWindowString, target, pattern });

  }

  public void waitForWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String pattern) {
    doCommandEx("waitForWhetherThisWindowMatchWindowExpression", new String[] { currentWindowString,
        target, pattern });

  }

  public void waitForNotWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String pattern) {
    doCommandEx("waitForNotWhetherThisWindowMatchWindowExpression", new String[] {
        currentWindowString, target, pattern });

  }

  public void storeWhetherThisWindowMatchWindowExpression(String currentWindowString,
      String target, String variableName) {
    doCommandEx("storeWhetherThisWindowMatchWindowExpression", new String[] { currentWindowString,
        target, variableName });

  }

  /**
   * The timeout string is sent with the command only. It does not change the processor's stored
   * timeout, which only setTimeout writes.
   */
  @Override
  public void waitForPopUp(String windowID, String timeout) {
    doCommandEx("waitForPopUp", new String[] { windowID, timeout });
  }

  @Override
  public void waitForPopUpAndWait(String windowID, String timeout) {
    doCommandEx("waitForPopUpAndWait", new String[] { windowID, timeout });
  }

  /**
   * Takes no arguments and has to be sent before the action that raises the confirmation, since it
   * applies to the next one.
   */
  @Override
  public void chooseCancelOnNextConfirmation() {
    doCommandEx("chooseCancelOnNextConfirmation", new String[0]);
  }

  @Override
  public void chooseCancelOnNextConfirmationAndWait() {
    doCommandEx("chooseCancelOnNextConfirmationAndWait", new String[0]);
  }

  @Override
  public void chooseOkOnNextConfirmation() {
    doCommandEx("chooseOkOnNextConfirmation", new String[0]);
  }

  @Override
  public void chooseOkOnNextConfirmationAndWait() {
    doCommandEx("chooseOkOnNextConfirmationAndWait", new String[0]);
  }

  /**
   * Like chooseCancelOnNextConfirmation, this has to be issued before the action that opens the
   * prompt. The answer text is forwarded untouched.
   */
  public void answerOnNextPrompt(String answer) {
    doCommandEx("answerOnNextPrompt", new String[] { answer });

  }

  public void answerOnNextPromptAndWait(String answer) {
    doCommandEx("answerOnNextPromptAndWait", new String[] { answer });

  }

  /**
   * Navigation commands take no arguments and pass an empty array. goBackAndWait, refresh and
   * refreshAndWait follow the same pattern.
   */
  @Override
  public void goBack() {
    doCommandEx("goBack", new String[0]);

  }

  @Override
  public void goBackAndWait() {
    doCommandEx("goBackAndWait", new String[0]);

  }

  @Override
  public void refresh() {
    doCommandEx("refresh", new String[0]);

  }

  @Override
  public void refreshAndWait() {
    doCommandEx("refreshAndWait", new String[0]);

  }

  /**
   * Sends the close command through doCommandEx. It does not call cleanup, so the processor's
   * cleanup still needs its own call.
   */
  @Override
  public void close() {
    doCommandEx("close", new String[0]);

  }

  @Override
  public void closeAndWait() {
    doCommandEx("closeAndWait", new String[0]);

  }

  /**
   * Boolean queries from here on ask the processor with getBoolean and skip the timing helper. The
   * boolean comes straight from the processor.
   */
  @Override
  public boolean isAlertPresent() {
    return commandProcessor.getBoolean("isAlertPresent", new String[0]);
  }

  @Override
  public void verifyAlertPresent() {
    doCommandEx("verifyAlertPresent", new String[0]);

  }

  @Override
  public void assertAlertPresent() {
    doCommandEx("assertAlertPresent", new String[0]);

  }

  /**
   * Both verifyNotAlertPresent and verifyAlertNotPresent exist and send their own names unchanged.
   * The wrapper does not map one onto the other, so the processor must understand both names. The
   * same holds for the assert and waitFor pairs.
   */
  @Override
  public void verifyNotAlertPresent() {
    doCommandEx("verifyNotAlertPresent", new String[0]);

  }

  @Override
  public void verifyAlertNotPresent() {
    doCommandEx("verifyAlertNotPresent", new String[0]);

  }

  @Override
  public void assertNotAlertPresent() {
    doCommandEx("assertNotAlertPresent", new String[0]);

  }

  @Override
  public void assertAlertNotPresent() {
    doCommandEx("assertAlertNotPresent", new String[0]);

  }

  @Override
  public void waitForAlertPresent() {
    doCommandEx("waitForAlertPresent", new String[0]);

  }

  @Override
  public void waitForNotAlertPresent() {
    doCommandEx("waitForNotAlertPresent", new String[0]);

  }

  @Override
  public void waitForAlertNotPresent() {
    doCommandEx("waitForAlertNotPresent", new String[0]);

  }

  /**
   * Sent as a command with only the variable name. No local boolean is produced, unlike
   * isAlertPresent.
   */
  @Override
  public void storeAlertPresent(String variableName) {
    doCommandEx("storeAlertPresent", new String[] { variableName });

  }

  /**
   * Same untimed boolean path as isAlertPresent, with no arguments.
   */
  @Override
  public boolean isPromptPresent() {
    return commandProcessor.getBoolean("isPromptPresent", new String[0]);
  }

  @Override
  public void verifyPromptPresent() {
    doCommandEx("verifyPromptPresent", new String[0]);

  }

  @Override
  public void assertPromptPresent() {
    doCommandEx("assertPromptPresent", new String[0]);

  }

  @Override
  public void verifyNotPromptPresent() {
    doCommandEx("verifyNotPromptPresent", new String[0]);

  }

  @Override
  public void verifyPromptNotPresent() {
    doCommandEx("verifyPromptNotPresent", new String[0]);

  }

  @Override
  public void assertNotPromptPresent() {
    doCommandEx("assertNotPromptPresent", new String[0]);

  }

  @Override
  public void assertPromptNotPresent() {
    doCommandEx("assertPromptNotPresent", new String[0]);

  }

  @Override
  public void waitForPromptPresent() {
    doCommandEx("waitForPromptPresent", new String[0]);

  }

  @Override
  public void waitForNotPromptPresent() {
    doCommandEx("waitForNotPromptPresent", new String[0]);

  }

  @Override
  public void waitForPromptNotPresent() {
    doCommandEx("waitForPromptNotPresent", new String[0]);

  }

  public void storePromptPresent(String variableName) {
    doCommandEx("storePromptPresent", new String[] { variableName });

  }

  /**
   * Confirmation presence is queried and checked exactly like alert presence, including the
   * duplicated Not-first and Not-last spellings below.
   */
  @Override
  public boolean isConfirmationPresent() {
    return commandProcessor.getBoolean("isConfirmationPresent", new String[0]);
  }

  @Override
  public void verifyConfirmationPresent() {
    doCommandEx("verifyConfirmationPresent", new String[0]);

  }

  @Override
  public void assertConfirmationPresent() {
    doCommandEx("assertConfirmationPresent", new String[0]);

  }

  @Override
  public void verifyNotConfirmationPresent() {
    doCommandEx("verifyNotConfirmationPresent", new String[0]);

  }

  @Override
  public void verifyConfirmationNotPresent() {
    doCommandEx("verifyConfirmationNotPresent", new String[0]);

  }

  @Override
  public void assertNotConfirmationPresent() {
    doCommandEx("assertNotConfirmationPresent", new String[0]);

  }

  @Override
  public void assertConfirmationNotPresent() {
    doCommandEx("assertConfirmationNotPresent", new String[0]);

  }

  @Override
  public void waitForConfirmationPresent() {
    doCommandEx("waitForConfirmationPresent", new String[0]);

  }

  @Override
  public void waitForNotConfirmationPresent() {
    doCommandEx("waitForNotConfirmationPresent", new String[0]);

  }

  @Override
  public void waitForConfirmationNotPresent() {
    doCommandEx("waitForConfirmationNotPresent", new String[0]);

  }

  @Override
  public void storeConfirmationPresent(String variableName) {
    doCommandEx("storeConfirmationPresent", new String[] { variableName });

  }

  /**
   * Returns the processor's string result directly. No conversion or null check is done here.
   */
  @Override
  public String getAlert() {
    return commandProcessor.getString("getAlert", new String[0]);
  }

  @Override
  public void verifyAlert(String pattern) {
    doCommandEx("verifyAlert", new String[] { pattern });

  }

  @Override
  public void assertAlert(String pattern) {
    doCommandEx("assertAlert", new String[] { pattern });

  }

  @Override
  public void verifyNotAlert(String pattern) {
    doCommandEx("verifyNotAlert", new String[] { pattern });

  }

  @Override
  public void assertNotAlert(String pattern) {
    doCommandEx("assertNotAlert", new String[] { pattern });

  }

  @Override
  public void waitForAlert(String pattern) {
    doCommandEx("waitForAlert", new String[] { pattern });

  }

  @Override
  public void waitForNotAlert(String pattern) {
    doCommandEx("waitForNotAlert", new String[] { pattern });

  }

  @Override
  public void storeAlert(String variableName) {
    doCommandEx("storeAlert", new String[] { variableName });

  }

  /**
   * Read through getString like getAlert. The verify and assert forms below send the pattern as
   * their single argument.
   */
  @Override
  public String getConfirmation() {
    return commandProcessor.getString("getConfirmation", new String[0]);
  }

  @Override
  public void verifyConfirmation(String pattern) {
    doCommandEx("verifyConfirmation", new String[] { pattern });

  }

  @Override
  public void assertConfirmation(String pattern) {
    doCommandEx("assertConfirmation", new String[] { pattern });

  }

  @Override
  public void verifyNotConfirmation(String pattern) {
    doCommandEx("verifyNotConfirmation", new String[] { pattern });

  }

  @Override
  public void assertNotConfirmation(String pattern) {
    doCommandEx("assertNotConfirmation", new String[] { pattern });

  }

  @Override
  public void waitForConfirmation(String pattern) {
    doCommandEx("waitForConfirmation", new String[] { pattern });

  }

  @Override
  public void waitForNotConfirmation(String pattern) {
    doCommandEx("waitForNotConfirmation", new String[] { pattern });

  }

  @Override
  public void storeConfirmation(String variableName) {
    doCommandEx("storeConfirmation", new String[] { variableName });

  }

  public String getPrompt() {
    return commandProcessor.getString("getPrompt", new String[0]);
  }

  public void verifyPrompt(String pattern) {
    doCommandEx("verifyPrompt", new String[] { pattern });

  }

  public void assertPrompt(String pattern) {
    doCommandEx("assertPrompt", new String[] { pattern });

  }

  public void verifyNotPrompt(String pattern) {
    doCommandEx("verifyNotPrompt", new String[] { pattern });

  }

  public void assertNotPrompt(String pattern) {
    doCommandEx("assertNotPrompt", new String[] { pattern });

  }

  public void waitForPrompt(String pattern) {
    doCommandEx("waitForPrompt", new String[] { pattern });

  }

  public void waitForNotPrompt(String pattern) {
    doCommandEx("waitForNotPrompt", new String[] { pattern });

  }

  public void storePrompt(String variableName) {
    doCommandEx("storePrompt", new String[] { variableName });

  }

  /**
   * No arguments are sent. The result is whatever string the processor reports for the current
   * location.
   */
  @Override
  public String getLocation() {
    return commandProcessor.getString("getLocation", new String[0]);
  }

  @Override
  public void verifyLocation(String pattern) {
    doCommandEx("verifyLocation", new String[] { pattern });

  }

  @Override
  public void assertLocation(String pattern) {
    doCommandEx("assertLocation", new String[] { pattern });

  }

  @Override
  public void verifyNotLocation(String pattern) {
    doCommandEx("verifyNotLocation", new String[] { pattern });

  }

  @Override
  public void assertNotLocation(String pattern) {
    doCommandEx("assertNotLocation", new String[] { pattern });

  }

  @Override
  public void waitForLocation(String pattern) {
    doCommandEx("waitForLocation", new String[] { pattern });

  }

  @Override
  public void waitForNotLocation(String pattern) {
    doCommandEx("waitForNotLocation", new String[] { pattern });

  }

  @Override
  public void storeLocation(String variableName) {
    doCommandEx("storeLocation", new String[] { variableName });

  }

  /**
   * Same untimed string path as getLocation. The title checks below take one pattern each.
   */
  @Override
  public String getTitle() {
    return commandProcessor.getString("getTitle", new String[0]);
  }

  @Override
  public void verifyTitle(String pattern) {
    doCommandEx("verifyTitle", new String[] { pattern });

  }

  @Override
  public void assertTitle(String pattern) {
    doCommandEx("assertTitle", new String[] { pattern });

  }

  @Override
  public void verifyNotTitle(String pattern) {
    doCommandEx("verifyNotTitle", new String[] { pattern });

  }

  @Override
  public void assertNotTitle(String pattern) {
    doCommandEx("assertNotTitle", new String[] { pattern });

  }

  @Override
  public void waitForTitle(String pattern) {
    doCommandEx("waitForTitle", new String[] { pattern });

  }

  @Override
  public void waitForNotTitle(String pattern) {
    doCommandEx("waitForNotTitle", new String[] { pattern });

  }

  @Override
  public void storeTitle(String variableName) {
    doCommandEx("storeTitle", new String[] { variableName });

  }

  /**
   * Body text can be large. It is returned in one string with no truncation in this class.
   */
  @Override
  public String getBodyText() {
    return commandProcessor.getString("getBodyText", new String[0]);
  }

  @Override
  public void verifyBodyText(String pattern) {
    doCommandEx("verifyBodyText", new String[] { pattern });

  }

  @Override
  public void assertBodyText(String pattern) {
    doCommandEx("assertBodyText", new String[] { pattern });

  }

  @Override
  public void verifyNotBodyText(String pattern) {
    doCommandEx("verifyNotBodyText", new String[] { pattern });

  }

  @Override
  public void assertNotBodyText(String pattern) {
    doCommandEx("assertNotBodyText", new String[] { pattern });

  }

  @Override
  public void waitForBodyText(String pattern) {
    doCommandEx("waitForBodyText", new String[] { pattern });

  }

  @Override
  public void waitForNotBodyText(String pattern) {
    doCommandEx("waitForNotBodyText", new String[] { pattern });

  }

  @Override
  public void storeBodyText(String variableName) {
    doCommandEx("storeBodyText", new String[] { variableName });

  }

  /**
   * The first getter that takes a locator. The locator is wrapped in a one-element array for
   * getString.
   */
  @Override
  public String getValue(String locator) {
    return commandProcessor.getString("getValue", new String[] { locator });
  }

  /**
   * Locator, then pattern. The two-argument verify, assert and waitFor wrappers that follow all
   * put the subject first and the pattern last.
   */
  @Override
  public void verifyValue(String locator, String pattern) {
    doCommandEx("verifyValue", new String[] { locator, pattern });

  }

  @Override
  public void assertValue(String locator, String pattern) {
    doCommandEx("assertValue", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotValue(String locator, String pattern) {
    doCommandEx("verifyNotValue", new String[] { locator, pattern });

  }

  @Override
  public void assertNotValue(String locator, String pattern) {
    doCommandEx("assertNotValue", new String[] { locator, pattern });

  }

  @Override
  public void waitForValue(String locator, String pattern) {
    doCommandEx("waitForValue", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotValue(String locator, String pattern) {
    doCommandEx("waitForNotValue", new String[] { locator, pattern });

  }

  /**
   * Locator first, variable name second. No value is fetched locally.
   */
  @Override
  public void storeValue(String locator, String variableName) {
    doCommandEx("storeValue", new String[] { locator, variableName });

  }

  /**
   * Same one-locator string query as getValue, issued under the getText name.
   */
  @Override
  public String getText(String locator) {
    return commandProcessor.getString("getText", new String[] { locator });
  }

  @Override
  public void verifyText(String locator, String pattern) {
    doCommandEx("verifyText", new String[] { locator, pattern });

  }

  @Override
  public void assertText(String locator, String pattern) {
    doCommandEx("assertText", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotText(String locator, String pattern) {
    doCommandEx("verifyNotText", new String[] { locator, pattern });

  }

  @Override
  public void assertNotText(String locator, String pattern) {
    doCommandEx("assertNotText", new String[] { locator, pattern });

  }

  @Override
  public void waitForText(String locator, String pattern) {
    doCommandEx("waitForText", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotText(String locator, String pattern) {
    doCommandEx("waitForNotText", new String[] { locator, pattern });

  }

  @Override
  public void storeText(String locator, String variableName) {
    doCommandEx("storeText", new String[] { locator, variableName });

  }

  /**
   * Takes only the locator. Like other actions, it is timed through doCommandEx.
   */
  @Override
  public void highlight(String locator) {
    doCommandEx("highlight", new String[] { locator });

  }

  @Override
  public void highlightAndWait(String locator) {
    doCommandEx("highlightAndWait", new String[] { locator });

  }

  /**
   * The script string is forwarded as given, as the only argument. No quoting or escaping is added
   * here.
   */
  @Override
  public String getEval(String script) {
    return commandProcessor.getString("getEval", new String[] { script });
  }

  @Override
  public void verifyEval(String script, String pattern) {
    doCommandEx("verifyEval", new String[] { script, pattern });

  }

  @Override
  public void assertEval(String script, String pattern) {
    doCommandEx("assertEval", new String[] { script, pattern });

  }

  @Override
  public void verifyNotEval(String script, String pattern) {
    doCommandEx("verifyNotEval", new String[] { script, pattern });

  }

  @Override
  public void assertNotEval(String script, String pattern) {
    doCommandEx("assertNotEval", new String[] { script, pattern });

  }

  @Override
  public void waitForEval(String script, String pattern) {
    doCommandEx("waitForEval", new String[] { script, pattern });

  }

  @Override
  public void waitForNotEval(String script, String pattern) {
    doCommandEx("waitForNotEval", new String[] { script, pattern });

  }

  /**
   * Script first, variable name second. The evaluation happens on the processor side, not in this
   * class.
   */
  @Override
  public void storeEval(String script, String variableName) {
    doCommandEx("storeEval", new String[] { script, variableName });

  }

  /**
   * A one-locator boolean query. The checks below send the locator alone, with no pattern.
   */
  @Override
  public boolean isChecked(String locator) {
    return commandProcessor.getBoolean("isChecked", new String[] { locator });
  }

  @Override
  public void verifyChecked(String locator) {
    doCommandEx("verifyChecked", new String[] { locator });

  }

  @Override
  public void assertChecked(String locator) {
    doCommandEx("assertChecked", new String[] { locator });

  }

  @Override
  public void verifyNotChecked(String locator) {
    doCommandEx("verifyNotChecked", new String[] { locator });

  }

  @Override
  public void assertNotChecked(String locator) {
    doCommandEx("assertNotChecked", new String[] { locator });

  }

  @Override
  public void waitForChecked(String locator) {
    doCommandEx("waitForChecked", new String[] { locator });

  }

  @Override
  public void waitForNotChecked(String locator) {
    doCommandEx("waitForNotChecked", new String[] { locator });

  }

  @Override
  public void storeChecked(String locator, String variableName) {
    doCommandEx("storeChecked", new String[] { locator, variableName });

  }

  /**
   * The cell address is passed as one string. This class does not parse it before sending.
   */
  @Override
  public String getTable(String tableCellAddress) {
    return commandProcessor.getString("getTable", new String[] { tableCellAddress });
  }

  @Override
  public void verifyTable(String tableCellAddress, String pattern) {
    doCommandEx("verifyTable", new String[] { tableCellAddress, pattern });

  }

  @Override
  public void assertTable(String tableCellAddress, String pattern) {
    doCommandEx("assertTable", new String[] { tableCellAddress, pattern });

  }

  @Override
  public void verifyNotTable(String tableCellAddress, String pattern) {
    doCommandEx("verifyNotTable", new String[] { tableCellAddress, pattern });

  }

  @Override
  public void assertNotTable(String tableCellAddress, String pattern) {
    doCommandEx("assertNotTable", new String[] { tableCellAddress, pattern });

  }

  @Override
  public void waitForTable(String tableCellAddress, String pattern) {
    doCommandEx("waitForTable", new String[] { tableCellAddress, pattern });

  }

  @Override
  public void waitForNotTable(String tableCellAddress, String pattern) {
    doCommandEx("waitForNotTable", new String[] { tableCellAddress, pattern });

  }

  @Override
  public void storeTable(String tableCellAddress, String variableName) {
    doCommandEx("storeTable", new String[] { tableCellAddress, variableName });

  }

  /**
   * Plural selection getters use getStringArray, so the result comes back as a String array. The
   * singular forms below use getString.
   */
  @Override
  public String[] getSelectedLabels(String selectLocator) {
    return commandProcessor.getStringArray("getSelectedLabels", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedLabels(String selectLocator, String pattern) {
    doCommandEx("verifySelectedLabels", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedLabels(String selectLocator, String pattern) {
    doCommandEx("assertSelectedLabels", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedLabels(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedLabels", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedLabels(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedLabels", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedLabels(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedLabels", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedLabels(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedLabels", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedLabels(String selectLocator, String variableName) {
    doCommandEx("storeSelectedLabels", new String[] { selectLocator, variableName });

  }

  /**
   * The singular counterpart returns one String through getString, from the same select locator.
   */
  @Override
  public String getSelectedLabel(String selectLocator) {
    return commandProcessor.getString("getSelectedLabel", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedLabel(String selectLocator, String pattern) {
    doCommandEx("verifySelectedLabel", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedLabel(String selectLocator, String pattern) {
    doCommandEx("assertSelectedLabel", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedLabel(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedLabel", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedLabel(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedLabel", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedLabel(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedLabel", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedLabel(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedLabel", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedLabel(String selectLocator, String variableName) {
    doCommandEx("storeSelectedLabel", new String[] { selectLocator, variableName });

  }

  /**
   * Values come back as an array just like the labels. The verify and store forms below forward
   * the pattern or variable name second.
   */
  @Override
  public String[] getSelectedValues(String selectLocator) {
    return commandProcessor.getStringArray("getSelectedValues", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedValues(String selectLocator, String pattern) {
    doCommandEx("verifySelectedValues", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedValues(String selectLocator, String pattern) {
    doCommandEx("assertSelectedValues", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedValues(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedValues", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedValues(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedValues", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedValues(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedValues", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedValues(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedValues", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedValues(String selectLocator, String variableName) {
    doCommandEx("storeSelectedValues", new String[] { selectLocator, variableName });

  }

  @Override
  public String getSelectedValue(String selectLocator) {
    return commandProcessor.getString("getSelectedValue", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedValue(String selectLocator, String pattern) {
    doCommandEx("verifySelectedValue", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedValue(String selectLocator, String pattern) {
    doCommandEx("assertSelectedValue", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedValue(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedValue", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedValue(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedValue", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedValue(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedValue", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedValue(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedValue", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedValue(String selectLocator, String variableName) {
    doCommandEx("storeSelectedValue", new String[] { selectLocator, variableName });

  }

  /**
   * Indexes come back as strings in a String array, not as numbers. Callers who need integers must
   * parse each entry.
   */
  @Override
  public String[] getSelectedIndexes(String selectLocator) {
    return commandProcessor.getStringArray("getSelectedIndexes", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedIndexes(String selectLocator, String pattern) {
    doCommandEx("verifySelectedIndexes", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedIndexes(String selectLocator, String pattern) {
    doCommandEx("assertSelectedIndexes", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedIndexes(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedIndexes", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedIndexes(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedIndexes", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedIndexes(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedIndexes", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedIndexes(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedIndexes", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedIndexes(String selectLocator, String variableName) {
    doCommandEx("storeSelectedIndexes", new String[] { selectLocator, variableName });

  }

  /**
   * Returned as a String through getString, unlike getElementIndex, which uses getNumber.
   */
  @Override
  public String getSelectedIndex(String selectLocator) {
    return commandProcessor.getString("getSelectedIndex", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedIndex(String selectLocator, String pattern) {
    doCommandEx("verifySelectedIndex", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedIndex(String selectLocator, String pattern) {
    doCommandEx("assertSelectedIndex", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedIndex(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedIndex", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedIndex(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedIndex", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedIndex(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedIndex", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedIndex(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedIndex", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedIndex(String selectLocator, String variableName) {
    doCommandEx("storeSelectedIndex", new String[] { selectLocator, variableName });

  }

  /**
   * IDs follow the same array-versus-single split as labels, values and indexes.
   */
  @Override
  public String[] getSelectedIds(String selectLocator) {
    return commandProcessor.getStringArray("getSelectedIds", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedIds(String selectLocator, String pattern) {
    doCommandEx("verifySelectedIds", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedIds(String selectLocator, String pattern) {
    doCommandEx("assertSelectedIds", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedIds(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedIds", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedIds(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedIds", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedIds(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedIds", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedIds(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedIds", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedIds(String selectLocator, String variableName) {
    doCommandEx("storeSelectedIds", new String[] { selectLocator, variableName });

  }

  @Override
  public String getSelectedId(String selectLocator) {
    return commandProcessor.getString("getSelectedId", new String[] { selectLocator });
  }

  @Override
  public void verifySelectedId(String selectLocator, String pattern) {
    doCommandEx("verifySelectedId", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectedId(String selectLocator, String pattern) {
    doCommandEx("assertSelectedId", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectedId(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectedId", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectedId(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectedId", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectedId(String selectLocator, String pattern) {
    doCommandEx("waitForSelectedId", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectedId(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectedId", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectedId(String selectLocator, String variableName) {
    doCommandEx("storeSelectedId", new String[] { selectLocator, variableName });

  }

  /**
   * A boolean query on a select locator. The store form needs a variable name as its second
   * argument.
   */
  @Override
  public boolean isSomethingSelected(String selectLocator) {
    return commandProcessor.getBoolean("isSomethingSelected", new String[] { selectLocator });
  }

  @Override
  public void verifySomethingSelected(String selectLocator) {
    doCommandEx("verifySomethingSelected", new String[] { selectLocator });

  }

  @Override
  public void assertSomethingSelected(String selectLocator) {
    doCommandEx("assertSomethingSelected", new String[] { selectLocator });

  }

  @Override
  public void verifyNotSomethingSelected(String selectLocator) {
    doCommandEx("verifyNotSomethingSelected", new String[] { selectLocator });

  }

  @Override
  public void assertNotSomethingSelected(String selectLocator) {
    doCommandEx("assertNotSomethingSelected", new String[] { selectLocator });

  }

  @Override
  public void waitForSomethingSelected(String selectLocator) {
    doCommandEx("waitForSomethingSelected", new String[] { selectLocator });

  }

  @Override
  public void waitForNotSomethingSelected(String selectLocator) {
    doCommandEx("waitForNotSomethingSelected", new String[] { selectLocator });

  }

  @Override
  public void storeSomethingSelected(String selectLocator, String variableName) {
    doCommandEx("storeSomethingSelected", new String[] { selectLocator, variableName });

  }

  /**
   * Returns all options as a String array through getStringArray. The verify and assert forms send
   * the pattern second.
   */
  @Override
  public String[] getSelectOptions(String selectLocator) {
    return commandProcessor.getStringArray("getSelectOptions", new String[] { selectLocator });
  }

  @Override
  public void verifySelectOptions(String selectLocator, String pattern) {
    doCommandEx("verifySelectOptions", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertSelectOptions(String selectLocator, String pattern) {
    doCommandEx("assertSelectOptions", new String[] { selectLocator, pattern });

  }

  @Override
  public void verifyNotSelectOptions(String selectLocator, String pattern) {
    doCommandEx("verifyNotSelectOptions", new String[] { selectLocator, pattern });

  }

  @Override
  public void assertNotSelectOptions(String selectLocator, String pattern) {
    doCommandEx("assertNotSelectOptions", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForSelectOptions(String selectLocator, String pattern) {
    doCommandEx("waitForSelectOptions", new String[] { selectLocator, pattern });

  }

  @Override
  public void waitForNotSelectOptions(String selectLocator, String pattern) {
    doCommandEx("waitForNotSelectOptions", new String[] { selectLocator, pattern });

  }

  @Override
  public void storeSelectOptions(String selectLocator, String variableName) {
    doCommandEx("storeSelectOptions", new String[] { selectLocator, variableName });

  }

  /**
   * The attribute locator is one string naming both element and attribute. It is forwarded without
   * parsing.
   */
  @Override
  public String getAttribute(String attributeLocator) {
    return commandProcessor.getString("getAttribute", new String[] { attributeLocator });
  }

  @Override
  public void verifyAttribute(String attributeLocator, String pattern) {
    doCommandEx("verifyAttribute", new String[] { attributeLocator, pattern });

  }

  @Override
  public void assertAttribute(String attributeLocator, String pattern) {
    doCommandEx("assertAttribute", new String[] { attributeLocator, pattern });

  }

  @Override
  public void verifyNotAttribute(String attributeLocator, String pattern) {
    doCommandEx("verifyNotAttribute", new String[] { attributeLocator, pattern });

  }

  @Override
  public void assertNotAttribute(String attributeLocator, String pattern) {
    doCommandEx("assertNotAttribute", new String[] { attributeLocator, pattern });

  }

  @Override
  public void waitForAttribute(String attributeLocator, String pattern) {
    doCommandEx("waitForAttribute", new String[] { attributeLocator, pattern });

  }

  @Override
  public void waitForNotAttribute(String attributeLocator, String pattern) {
    doCommandEx("waitForNotAttribute", new String[] { attributeLocator, pattern });

  }

  @Override
  public void storeAttribute(String attributeLocator, String variableName) {
    doCommandEx("storeAttribute", new String[] { attributeLocator, variableName });

  }

  /**
   * The pattern itself is the only argument, with no locator involved. The result is an untimed
   * boolean.
   */
  @Override
  public boolean isTextPresent(String pattern) {
    return commandProcessor.getBoolean("isTextPresent", new String[] { pattern });
  }

  @Override
  public void verifyTextPresent(String pattern) {
    doCommandEx("verifyTextPresent", new String[] { pattern });

  }

  @Override
  public void assertTextPresent(String pattern) {
    doCommandEx("assertTextPresent", new String[] { pattern });

  }

  @Override
  public void verifyNotTextPresent(String pattern) {
    doCommandEx("verifyNotTextPresent", new String[] { pattern });

  }

  /**
   * verifyTextNotPresent and verifyNotTextPresent send different command names. Neither is
   * translated into the other here.
   */
  @Override
  public void verifyTextNotPresent(String pattern) {
    doCommandEx("verifyTextNotPresent", new String[] { pattern });

  }

  @Override
  public void assertNotTextPresent(String pattern) {
    doCommandEx("assertNotTextPresent", new String[] { pattern });

  }

  @Override
  public void assertTextNotPresent(String pattern) {
    doCommandEx("assertTextNotPresent", new String[] { pattern });

  }

  @Override
  public void waitForTextPresent(String pattern) {
    doCommandEx("waitForTextPresent", new String[] { pattern });

  }

  @Override
  public void waitForNotTextPresent(String pattern) {
    doCommandEx("waitForNotTextPresent", new String[] { pattern });

  }

  @Override
  public void waitForTextNotPresent(String pattern) {
    doCommandEx("waitForTextNotPresent", new String[] { pattern });

  }

  @Override
  public void storeTextPresent(String pattern, String variableName) {
    doCommandEx("storeTextPresent", new String[] { pattern, variableName });

  }

  /**
   * Element presence uses the same untimed boolean path and has the same duplicated Not spellings
   * as text presence.
   */
  @Override
  public boolean isElementPresent(String locator) {
    return commandProcessor.getBoolean("isElementPresent", new String[] { locator });
  }

  @Override
  public void verifyElementPresent(String locator) {
    doCommandEx("verifyElementPresent", new String[] { locator });

  }

  @Override
  public void assertElementPresent(String locator) {
    doCommandEx("assertElementPresent", new String[] { locator });

  }

  @Override
  public void verifyNotElementPresent(String locator) {
    doCommandEx("verifyNotElementPresent", new String[] { locator });

  }

  @Override
  public void verifyElementNotPresent(String locator) {
    doCommandEx("verifyElementNotPresent", new String[] { locator });

  }

  @Override
  public void assertNotElementPresent(String locator) {
    doCommandEx("assertNotElementPresent", new String[] { locator });

  }

  @Override
  public void assertElementNotPresent(String locator) {
    doCommandEx("assertElementNotPresent", new String[] { locator });

  }

  @Override
  public void waitForElementPresent(String locator) {
    doCommandEx("waitForElementPresent", new String[] { locator });

  }

  @Override
  public void waitForNotElementPresent(String locator) {
    doCommandEx("waitForNotElementPresent", new String[] { locator });

  }

  @Override
  public void waitForElementNotPresent(String locator) {
    doCommandEx("waitForElementNotPresent", new String[] { locator });

  }

  @Override
  public void storeElementPresent(String locator, String variableName) {
    doCommandEx("storeElementPresent", new String[] { locator, variableName });

  }

  /**
   * A visibility query with a single locator. The verify and waitFor forms below are timed
   * commands.
   */
  @Override
  public boolean isVisible(String locator) {
    return commandProcessor.getBoolean("isVisible", new String[] { locator });
  }

  @Override
  public void verifyVisible(String locator) {
    doCommandEx("verifyVisible", new String[] { locator });

  }

  @Override
  public void assertVisible(String locator) {
    doCommandEx("assertVisible", new String[] { locator });

  }

  @Override
  public void verifyNotVisible(String locator) {
    doCommandEx("verifyNotVisible", new String[] { locator });

  }

  @Override
  public void assertNotVisible(String locator) {
    doCommandEx("assertNotVisible", new String[] { locator });

  }

  @Override
  public void waitForVisible(String locator) {
    doCommandEx("waitForVisible", new String[] { locator });

  }

  @Override
  public void waitForNotVisible(String locator) {
    doCommandEx("waitForNotVisible", new String[] { locator });

  }

  @Override
  public void storeVisible(String locator, String variableName) {
    doCommandEx("storeVisible", new String[] { locator, variableName });

  }

  /**
   * Editability is queried and checked with the same layout as visibility.
   */
  @Override
  public boolean isEditable(String locator) {
    return commandProcessor.getBoolean("isEditable", new String[] { locator });
  }

  @Override
  public void verifyEditable(String locator) {
    doCommandEx("verifyEditable", new String[] { locator });

  }

  @Override
  public void assertEditable(String locator) {
    doCommandEx("assertEditable", new String[] { locator });

  }

  @Override
  public void verifyNotEditable(String locator) {
    doCommandEx("verifyNotEditable", new String[] { locator });

  }

  @Override
  public void assertNotEditable(String locator) {
    doCommandEx("assertNotEditable", new String[] { locator });

  }

  @Override
  public void waitForEditable(String locator) {
    doCommandEx("waitForEditable", new String[] { locator });

  }

  @Override
  public void waitForNotEditable(String locator) {
    doCommandEx("waitForNotEditable", new String[] { locator });

  }

  @Override
  public void storeEditable(String locator, String variableName) {
    doCommandEx("storeEditable", new String[] { locator, variableName });

  }

  /**
   * No-argument array getters pass an empty array and return whatever String array the processor
   * produces.
   */
  @Override
  public String[] getAllButtons() {
    return commandProcessor.getStringArray("getAllButtons", new String[0]);
  }

  @Override
  public void verifyAllButtons(String pattern) {
    doCommandEx("verifyAllButtons", new String[] { pattern });

  }

  @Override
  public void assertAllButtons(String pattern) {
    doCommandEx("assertAllButtons", new String[] { pattern });

  }

  @Override
  public void verifyNotAllButtons(String pattern) {
    doCommandEx("verifyNotAllButtons", new String[] { pattern });

  }

  @Override
  public void assertNotAllButtons(String pattern) {
    doCommandEx("assertNotAllButtons", new String[] { pattern });

  }

  @Override
  public void waitForAllButtons(String pattern) {
    doCommandEx("waitForAllButtons", new String[] { pattern });

  }

  @Override
  public void waitForNotAllButtons(String pattern) {
    doCommandEx("waitForNotAllButtons", new String[] { pattern });

  }

  public void storeAllButtons(String variableName) {
    doCommandEx("storeAllButtons", new String[] { variableName });

  }

  @Override
  public String[] getAllLinks() {
    return commandProcessor.getStringArray("getAllLinks", new String[0]);
  }

  @Override
  public void verifyAllLinks(String pattern) {
    doCommandEx("verifyAllLinks", new String[] { pattern });

  }

  @Override
  public void assertAllLinks(String pattern) {
    doCommandEx("assertAllLinks", new String[] { pattern });

  }

  @Override
  public void verifyNotAllLinks(String pattern) {
    doCommandEx("verifyNotAllLinks", new String[] { pattern });

  }

  @Override
  public void assertNotAllLinks(String pattern) {
    doCommandEx("assertNotAllLinks", new String[] { pattern });

  }

  @Override
  public void waitForAllLinks(String pattern) {
    doCommandEx("waitForAllLinks", new String[] { pattern });

  }

  @Override
  public void waitForNotAllLinks(String pattern) {
    doCommandEx("waitForNotAllLinks", new String[] { pattern });

  }

  public void storeAllLinks(String variableName) {
    doCommandEx("storeAllLinks", new String[] { variableName });

  }

  @Override
  public String[] getAllFields() {
    return commandProcessor.getStringArray("getAllFields", new String[0]);
  }

  @Override
  public void verifyAllFields(String pattern) {
    doCommandEx("verifyAllFields", new String[] { pattern });

  }

  @Override
  public void assertAllFields(String pattern) {
    doCommandEx("assertAllFields", new String[] { pattern });

  }

  @Override
  public void verifyNotAllFields(String pattern) {
    doCommandEx("verifyNotAllFields", new String[] { pattern });

  }

  @Override
  public void assertNotAllFields(String pattern) {
    doCommandEx("assertNotAllFields", new String[] { pattern });

  }

  @Override
  public void waitForAllFields(String pattern) {
    doCommandEx("waitForAllFields", new String[] { pattern });

  }

  @Override
  public void waitForNotAllFields(String pattern) {
    doCommandEx("waitForNotAllFields", new String[] { pattern });

  }

  public void storeAllFields(String variableName) {
    doCommandEx("storeAllFields", new String[] { variableName });

  }

  /**
   * The attribute name is the only argument, and the result holds one entry per window as the
   * processor returns them.
   */
  @Override
  public String[] getAttributeFromAllWindows(String attributeName) {
    return commandProcessor.getStringArray("getAttributeFromAllWindows", new String[] { attributeName });
  }

  @Override
  public void verifyAttributeFromAllWindows(String attributeName, String pattern) {
    doCommandEx("verifyAttributeFromAllWindows", new String[] { attributeName, pattern });

  }

  @Override
  public void assertAttributeFromAllWindows(String attributeName, String pattern) {
    doCommandEx("assertAttributeFromAllWindows", new String[] { attributeName, pattern });

  }

  @Override
  public void verifyNotAttributeFromAllWindows(String attributeName, String pattern) {
    doCommandEx("verifyNotAttributeFromAllWindows", new String[] { attributeName, pattern });

  }

  @Override
  public void assertNotAttributeFromAllWindows(String attributeName, String pattern) {
    doCommandEx("assertNotAttributeFromAllWindows", new String[] { attributeName, pattern });

  }

  @Override
  public void waitForAttributeFromAllWindows(String attributeName, String pattern) {
    doCommandEx("waitForAttributeFromAllWindows", new String[] { attributeName, pattern });

  }

  @Override
  public void waitForNotAttributeFromAllWindows(String attributeName, String pattern) {
    doCommandEx("waitForNotAttributeFromAllWindows", new String[] { attributeName, pattern });

  }

  @Override
  public void storeAttributeFromAllWindows(String attributeName, String variableName) {
    doCommandEx("storeAttributeFromAllWindows", new String[] { attributeName, variableName });

  }

  /**
   * dragdrop and dragAndDrop are separate command names with the same argument layout, and each is
   * forwarded under its own name.
   */
  @Override
  public void dragdrop(String locator, String movementsString) {
    doCommandEx("dragdrop", new String[] { locator, movementsString });

  }

  @Override
  public void dragdropAndWait(String locator, String movementsString) {
    doCommandEx("dragdropAndWait", new String[] { locator, movementsString });

  }

  /**
   * Unlike setSpeed, the pixel value is sent as a command string and never parsed or stored here,
   * so getSpeed is unaffected.
   */
  @Override
  public void setMouseSpeed(String pixels) {
    doCommandEx("setMouseSpeed", new String[] { pixels });

  }

  @Override
  public void setMouseSpeedAndWait(String pixels) {
    doCommandEx("setMouseSpeedAndWait", new String[] { pixels });

  }

  /**
   * Read back with getNumber, so the caller receives a Number rather than the string passed to
   * setMouseSpeed.
   */
  public Number getMouseSpeed() {
    return commandProcessor.getNumber("getMouseSpeed", new String[0]);
  }

  public void verifyMouseSpeed(String pattern) {
    doCommandEx("verifyMouseSpeed", new String[] { pattern });

  }

  public void assertMouseSpeed(String pattern) {
    doCommandEx("assertMouseSpeed", new String[] { pattern });

  }

  public void verifyNotMouseSpeed(String pattern) {
    doCommandEx("verifyNotMouseSpeed", new String[] { pattern });

  }

  public void assertNotMouseSpeed(String pattern) {
    doCommandEx("assertNotMouseSpeed", new String[] { pattern });

  }

  public void waitForMouseSpeed(String pattern) {
    doCommandEx("waitForMouseSpeed", new String[] { pattern });

  }

  public void waitForNotMouseSpeed(String pattern) {
    doCommandEx("waitForNotMouseSpeed", new String[] { pattern });

  }

  public void storeMouseSpeed(String variableName) {
    doCommandEx("storeMouseSpeed", new String[] { variableName });

  }

  @Override
  public void dragAndDrop(String locator, String movementsString) {
    doCommandEx("dragAndDrop", new String[] { locator, movementsString });

  }

  @Override
  public void dragAndDropAndWait(String locator, String movementsString) {
    doCommandEx("dragAndDropAndWait", new String[] { locator, movementsString });

  }

  /**
   * The dragged element's locator goes first and the destination's second. Swapping them reverses
   * the drag.
   */
  @Override
  public void dragAndDropToObject(String locatorOfObjectToBeDragged, String locatorOfDragDestinationObject) {
    doCommandEx("dragAndDropToObject", new String[] { locatorOfObjectToBeDragged, locatorOfDragDestinationObject });

  }

  @Override
  public void dragAndDropToObjectAndWait(String locatorOfObjectToBeDragged,
      String locatorOfDragDestinationObject) {
    doCommandEx("dragAndDropToObjectAndWait", new String[] { locatorOfObjectToBeDragged,
        locatorOfDragDestinationObject });

  }

  /**
   * Window commands take no arguments and pass an empty array. windowMaximize follows the same
   * pattern.
   */
  @Override
  public void windowFocus() {
    doCommandEx("windowFocus", new String[0]);

  }

  @Override
  public void windowFocusAndWait() {
    doCommandEx("windowFocusAndWait", new String[0]);

  }

  @Override
  public void windowMaximize() {
    doCommandEx("windowMaximize", new String[0]);

  }

  @Override
  public void windowMaximizeAndWait() {
    doCommandEx("windowMaximizeAndWait", new String[0]);

  }

  public String[] getAllWindowIds() {
    return commandProcessor.getStringArray("getAllWindowIds", new String[0]);
  }

  public void verifyAllWindowIds(String pattern) {
    doCommandEx("verifyAllWindowIds", new String[] { pattern });

  }

  public void assertAllWindowIds(String pattern) {
    doCommandEx("assertAllWindowIds", new String[] { pattern });

  }

  public void verifyNotAllWindowIds(String pattern) {
    doCommandEx("verifyNotAllWindowIds", new String[] { pattern });

  }

  public void assertNotAllWindowIds(String pattern) {
    doCommandEx("assertNotAllWindowIds", new String[] { pattern });

  }

  public void waitForAllWindowIds(String pattern) {
    doCommandEx("waitForAllWindowIds", new String[] { pattern });

  }

  public void waitForNotAllWindowIds(String pattern) {
    doCommandEx("waitForNotAllWindowIds", new String[] { pattern });

  }

  public void storeAllWindowIds(String variableName) {
    doCommandEx("storeAllWindowIds", new String[] { variableName });

  }

  /**
   * Window names use the same array path as window IDs. The store form takes only a variable name.
   */
  @Override
  public String[] getAllWindowNames() {
    return commandProcessor.getStringArray("getAllWindowNames", new String[0]);
  }

  @Override
  public void verifyAllWindowNames(String pattern) {
    doCommandEx("verifyAllWindowNames", new String[] { pattern });

  }

  @Override
  public void assertAllWindowNames(String pattern) {
    doCommandEx("assertAllWindowNames", new String[] { pattern });

  }

  @Override
  public void verifyNotAllWindowNames(String pattern) {
    doCommandEx("verifyNotAllWindowNames", new String[] { pattern });

  }

  @Override
  public void assertNotAllWindowNames(String pattern) {
    doCommandEx("assertNotAllWindowNames", new String[] { pattern });

  }

  @Override
  public void waitForAllWindowNames(String pattern) {
    doCommandEx("waitForAllWindowNames", new String[] { pattern });

  }

  @Override
  public void waitForNotAllWindowNames(String pattern) {
    doCommandEx("waitForNotAllWindowNames", new String[] { pattern });

  }

  public void storeAllWindowNames(String variableName) {
    doCommandEx("storeAllWindowNames", new String[] { variableName });

  }

  /**
   * Titles complete the trio of window array getters, wired the same way.
   */
  @Override
  public String[] getAllWindowTitles() {
    return commandProcessor.getStringArray("getAllWindowTitles", new String[0]);
  }

  @Override
  public void verifyAllWindowTitles(String pattern) {
    doCommandEx("verifyAllWindowTitles", new String[] { pattern });

  }

  @Override
  public void assertAllWindowTitles(String pattern) {
    doCommandEx("assertAllWindowTitles", new String[] { pattern });

  }

  @Override
  public void verifyNotAllWindowTitles(String pattern) {
    doCommandEx("verifyNotAllWindowTitles", new String[] { pattern });

  }

  @Override
  public void assertNotAllWindowTitles(String pattern) {
    doCommandEx("assertNotAllWindowTitles", new String[] { pattern });

  }

  @Override
  public void waitForAllWindowTitles(String pattern) {
    doCommandEx("waitForAllWindowTitles", new String[] { pattern });

  }

  @Override
  public void waitForNotAllWindowTitles(String pattern) {
    doCommandEx("waitForNotAllWindowTitles", new String[] { pattern });

  }

  public void storeAllWindowTitles(String variableName) {
    doCommandEx("storeAllWindowTitles", new String[] { variableName });

  }

  /**
   * Returns the page source as one string through getString. It is not timed.
   */
  @Override
  public String getHtmlSource() {
    return commandProcessor.getString("getHtmlSource", new String[0]);
  }

  @Override
  public void verifyHtmlSource(String pattern) {
    doCommandEx("verifyHtmlSource", new String[] { pattern });

  }

  @Override
  public void assertHtmlSource(String pattern) {
    doCommandEx("assertHtmlSource", new String[] { pattern });

  }

  @Override
  public void verifyNotHtmlSource(String pattern) {
    doCommandEx("verifyNotHtmlSource", new String[] { pattern });

  }

  @Override
  public void assertNotHtmlSource(String pattern) {
    doCommandEx("assertNotHtmlSource", new String[] { pattern });

  }

  @Override
  public void waitForHtmlSource(String pattern) {
    doCommandEx("waitForHtmlSource", new String[] { pattern });

  }

  @Override
  public void waitForNotHtmlSource(String pattern) {
    doCommandEx("waitForNotHtmlSource", new String[] { pattern });

  }

  @Override
  public void storeHtmlSource(String variableName) {
    doCommandEx("storeHtmlSource", new String[] { variableName });

  }

  /**
   * Locator first, position second. The position string is forwarded without numeric conversion.
   */
  @Override
  public void setCursorPosition(String locator, String position) {
    doCommandEx("setCursorPosition", new String[] { locator, position });

  }

  @Override
  public void setCursorPositionAndWait(String locator, String position) {
    doCommandEx("setCursorPositionAndWait", new String[] { locator, position });

  }

  /**
   * Returned through getNumber, so the caller gets a Number rather than the String that
   * getSelectedIndex yields.
   */
  @Override
  public Number getElementIndex(String locator) {
    return commandProcessor.getNumber("getElementIndex", new String[] { locator });
  }

  @Override
  public void verifyElementIndex(String locator, String pattern) {
    doCommandEx("verifyElementIndex", new String[] { locator, pattern });

  }

  @Override
  public void assertElementIndex(String locator, String pattern) {
    doCommandEx("assertElementIndex", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotElementIndex(String locator, String pattern) {
    doCommandEx("verifyNotElementIndex", new String[] { locator, pattern });

  }

  @Override
  public void assertNotElementIndex(String locator, String pattern) {
    doCommandEx("assertNotElementIndex", new String[] { locator, pattern });

  }

  @Override
  public void waitForElementIndex(String locator, String pattern) {
    doCommandEx("waitForElementIndex", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotElementIndex(String locator, String pattern) {
    doCommandEx("waitForNotElementIndex", new String[] { locator, pattern });

  }

  @Override
  public void storeElementIndex(String locator, String variableName) {
    doCommandEx("storeElementIndex", new String[] { locator, variableName });

  }

  /**
   * The two locators are sent in the order being tested, so swapping them changes the question
   * asked.
   */
  @Override
  public boolean isOrdered(String locator1, String locator2) {
    return commandProcessor.getBoolean("isOrdered", new String[] { locator1, locator2 });
  }

  @Override
  public void verifyOrdered(String locator1, String locator2) {
    doCommandEx("verifyOrdered", new String[] { locator1, locator2 });

  }

  @Override
  public void assertOrdered(String locator1, String locator2) {
    doCommandEx("assertOrdered", new String[] { locator1, locator2 });

  }

  @Override
  public void verifyNotOrdered(String locator1, String locator2) {
    doCommandEx("verifyNotOrdered", new String[] { locator1, locator2 });

  }

  @Override
  public void assertNotOrdered(String locator1, String locator2) {
    doCommandEx("assertNotOrdered", new String[] { locator1, locator2 });

  }

  @Override
  public void waitForOrdered(String locator1, String locator2) {
    doCommandEx("waitForOrdered", new String[] { locator1, locator2 });

  }

  @Override
  public void waitForNotOrdered(String locator1, String locator2) {
    doCommandEx("waitForNotOrdered", new String[] { locator1, locator2 });

  }

  /**
   * Three arguments: both locators in order, then the variable name.
   */
  @Override
  public void storeOrdered(String locator1, String locator2, String variableName) {
    doCommandEx("storeOrdered", new String[] { locator1, locator2, variableName });

  }

  /**
   * Geometry getters return a Number from getNumber. Left, top, width and height each use their
   * own command name.
   */
  @Override
  public Number getElementPositionLeft(String locator) {
    return commandProcessor.getNumber("getElementPositionLeft", new String[] { locator });
  }

  @Override
  public void verifyElementPositionLeft(String locator, String pattern) {
    doCommandEx("verifyElementPositionLeft", new String[] { locator, pattern });

  }

  @Override
  public void assertElementPositionLeft(String locator, String pattern) {
    doCommandEx("assertElementPositionLeft", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotElementPositionLeft(String locator, String pattern) {
    doCommandEx("verifyNotElementPositionLeft", new String[] { locator, pattern });

  }

  @Override
  public void assertNotElementPositionLeft(String locator, String pattern) {
    doCommandEx("assertNotElementPositionLeft", new String[] { locator, pattern });

  }

  @Override
  public void waitForElementPositionLeft(String locator, String pattern) {
    doCommandEx("waitForElementPositionLeft", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotElementPositionLeft(String locator, String pattern) {
    doCommandEx("waitForNotElementPositionLeft", new String[] { locator, pattern });

  }

  @Override
  public void storeElementPositionLeft(String locator, String variableName) {
    doCommandEx("storeElementPositionLeft", new String[] { locator, variableName });

  }

  /**
   * The vertical position mirrors getElementPositionLeft exactly, apart from the command name.
   */
  @Override
  public Number getElementPositionTop(String locator) {
    return commandProcessor.getNumber("getElementPositionTop", new String[] { locator });
  }

  @Override
  public void verifyElementPositionTop(String locator, String pattern) {
    doCommandEx("verifyElementPositionTop", new String[] { locator, pattern });

  }

  @Override
  public void assertElementPositionTop(String locator, String pattern) {
    doCommandEx("assertElementPositionTop", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotElementPositionTop(String locator, String pattern) {
    doCommandEx("verifyNotElementPositionTop", new String[] { locator, pattern });

  }

  @Override
  public void assertNotElementPositionTop(String locator, String pattern) {
    doCommandEx("assertNotElementPositionTop", new String[] { locator, pattern });

  }

  @Override
  public void waitForElementPositionTop(String locator, String pattern) {
    doCommandEx("waitForElementPositionTop", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotElementPositionTop(String locator, String pattern) {
    doCommandEx("waitForNotElementPositionTop", new String[] { locator, pattern });

  }

  @Override
  public void storeElementPositionTop(String locator, String variableName) {
    doCommandEx("storeElementPositionTop", new String[] { locator, variableName });

  }

  /**
   * Width uses the same Number path. The store form takes a locator and a variable name.
   */
  @Override
  public Number getElementWidth(String locator) {
    return commandProcessor.getNumber("getElementWidth", new String[] { locator });
  }

  @Override
  public void verifyElementWidth(String locator, String pattern) {
    doCommandEx("verifyElementWidth", new String[] { locator, pattern });

  }

  @Override
  public void assertElementWidth(String locator, String pattern) {
    doCommandEx("assertElementWidth", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotElementWidth(String locator, String pattern) {
    doCommandEx("verifyNotElementWidth", new String[] { locator, pattern });

  }

  @Override
  public void assertNotElementWidth(String locator, String pattern) {
    doCommandEx("assertNotElementWidth", new String[] { locator, pattern });

  }

  @Override
  public void waitForElementWidth(String locator, String pattern) {
    doCommandEx("waitForElementWidth", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotElementWidth(String locator, String pattern) {
    doCommandEx("waitForNotElementWidth", new String[] { locator, pattern });

  }

  @Override
  public void storeElementWidth(String locator, String variableName) {
    doCommandEx("storeElementWidth", new String[] { locator, variableName });

  }

  /**
   * Height completes the geometry set, wired identically to width.
   */
  @Override
  public Number getElementHeight(String locator) {
    return commandProcessor.getNumber("getElementHeight", new String[] { locator });
  }

  @Override
  public void verifyElementHeight(String locator, String pattern) {
    doCommandEx("verifyElementHeight", new String[] { locator, pattern });

  }

  @Override
  public void assertElementHeight(String locator, String pattern) {
    doCommandEx("assertElementHeight", new String[] { locator, pattern });

  }

  @Override
  public void verifyNotElementHeight(String locator, String pattern) {
    doCommandEx("verifyNotElementHeight", new String[] { locator, pattern });

  }

  @Override
  public void assertNotElementHeight(String locator, String pattern) {
    doCommandEx("assertNotElementHeight", new String[] { locator, pattern });

  }

  @Override
  public void waitForElementHeight(String locator, String pattern) {
    doCommandEx("waitForElementHeight", new String[] { locator, pattern });

  }

  @Override
  public void waitForNotElementHeight(String locator, String pattern) {
    doCommandEx("waitForNotElementHeight", new String[] { locator, pattern });

  }

  @Override
  public void storeElementHeight(String locator, String variableName) {
    doCommandEx("storeElementHeight", new String[] { locator, variableName });

  }

  /**
   * The cursor position comes back as a Number, while setCursorPosition sends its position as a
   * string.
   */
  public Number getCursorPosition(String locator) {
    return commandProcessor.getNumber("getCursorPosition", new String[] { locator });
  }

  public void verifyCursorPosition(String locator, String pattern) {
    doCommandEx("verifyCursorPosition", new String[] { locator, pattern });

  }

  public void assertCursorPosition(String locator, String pattern) {
    doCommandEx("assertCursorPosition", new String[] { locator, pattern });

  }

  public void verifyNotCursorPosition(String locator, String pattern) {
    doCommandEx("verifyNotCursorPosition", new String[] { locator, pattern });

  }

  public void assertNotCursorPosition(String locator, String pattern) {
    doCommandEx("assertNotCursorPosition", new String[] { locator, pattern });

  }

  public void waitForCursorPosition(String locator, String pattern) {
    doCommandEx("waitForCursorPosition", new String[] { locator, pattern });

  }

  public void waitForNotCursorPosition(String locator, String pattern) {
    doCommandEx("waitForNotCursorPosition", new String[] { locator, pattern });

  }

  public void storeCursorPosition(String locator, String variableName) {
    doCommandEx("storeCursorPosition", new String[] { locator, variableName });

  }

  /**
   * The expression is sent as the single argument and the result is returned as a String.
   */
  @Override
  public String getExpression(String expression) {
    return commandProcessor.getString("getExpression", new String[] { expression });
  }

  @Override
  public void verifyExpression(String expression, String pattern) {
    doCommandEx("verifyExpression", new String[] { expression, pattern });

  }

  @Override
  public void assertExpression(String expression, String pattern) {
    doCommandEx("assertExpression", new String[] { expression, pattern });

  }

  @Override
  public void verifyNotExpression(String expression, String pattern) {
    doCommandEx("verifyNotExpression", new String[] { expression, pattern });

  }

  @Override
  public void assertNotExpression(String expression, String pattern) {
    doCommandEx("assertNotExpression", new String[] { expression, pattern });

  }

  @Override
  public void waitForExpression(String expression, String pattern) {
    doCommandEx("waitForExpression", new String[] { expression, pattern });

  }

  @Override
  public void waitForNotExpression(String expression, String pattern) {
    doCommandEx("waitForNotExpression", new String[] { expression, pattern });

  }

  @Override
  public void storeExpression(String expression, String variableName) {
    doCommandEx("storeExpression", new String[] { expression, variableName });

  }

  /**
   * The XPath string is forwarded as given. The count comes back as a Number.
   */
  @Override
  public Number getXpathCount(String xpath) {
    return commandProcessor.getNumber("getXpathCount", new String[] { xpath });
  }

  @Override
  public void verifyXpathCount(String xpath, String pattern) {
    doCommandEx("verifyXpathCount", new String[] { xpath, pattern });

  }

  @Override
  public void assertXpathCount(String xpath, String pattern) {
    doCommandEx("assertXpathCount", new String[] { xpath, pattern });

  }

  @Override
  public void verifyNotXpathCount(String xpath, String pattern) {
    doCommandEx("verifyNotXpathCount", new String[] { xpath, pattern });

  }

  @Override
  public void assertNotXpathCount(String xpath, String pattern) {
    doCommandEx("assertNotXpathCount", new String[] { xpath, pattern });

  }

  @Override
  public void waitForXpathCount(String xpath, String pattern) {
    doCommandEx("waitForXpathCount", new String[] { xpath, pattern });

  }

  @Override
  public void waitForNotXpathCount(String xpath, String pattern) {
    doCommandEx("waitForNotXpathCount", new String[] { xpath, pattern });

  }

  @Override
  public void storeXpathCount(String xpath, String variableName) {
    doCommandEx("storeXpathCount", new String[] { xpath, variableName });

  }

  /**
   * Locator first, identifier second. Nothing is recorded locally about the assigned ID.
   */
  @Override
  public void assignId(String locator, String identifier) {
    doCommandEx("assignId", new String[] { locator, identifier });

  }

  @Override
  public void assignIdAndWait(String locator, String identifier) {
    doCommandEx("assignIdAndWait", new String[] { locator, identifier });

  }

  /**
   * The flag is forwarded as text, not as a boolean. This class does not check that it reads true
   * or false.
   */
  public void allowNativeXpath(String allow) {
    doCommandEx("allowNativeXpath", new String[] { allow });

  }

  public void allowNativeXpathAndWait(String allow) {
    doCommandEx("allowNativeXpathAndWait", new String[] { allow });

  }

  /**
   * Like allowNativeXpath, the setting travels as an unchecked string.
   */
  public void ignoreAttributesWithoutValue(String ignore) {
    doCommandEx("ignoreAttributesWithoutValue", new String[] { ignore });

  }
  @Override
  public void ignoreAttributesWithoutValueAndWait(String ignore) {
    doCommandEx("ignoreAttributesWithoutValueAndWait", new String[] { ignore });

  }

  /**
   * Script and timeout are both strings forwarded as given. The processor's stored timeout is
   * neither used nor changed by this call.
   */
  @Override
  public void waitForCondition(String script, String timeout) {
    doCommandEx("waitForCondition", new String[] { script, timeout });
  }

  @Override
  public void waitForConditionAndWait(String script, String timeout) {
    doCommandEx("waitForConditionAndWait", new String[] { script, timeout });

  }

  /**
   * The timeout here applies only to this command. setTimeout is the only method that changes the
   * processor's stored value.
   */
  @Override
  public void waitForPageToLoad(String timeout) {
    doCommandEx("waitForPageToLoad", new String[] { timeout });
  }

  @Override
  public void waitForPageToLoadAndWait(String timeout) {
    doCommandEx("waitForPageToLoadAndWait", new String[] { timeout });
  }

  /**
   * Frame address first, timeout second. Both are forwarded as strings.
   */
  @Override
  public void waitForFrameToLoad(String frameAddress, String timeout) {
    doCommandEx("waitForFrameToLoad", new String[] { frameAddress, timeout });
  }

  @Override
  public void waitForFrameToLoadAndWait(String frameAddress, String timeout) {
    doCommandEx("waitForFrameToLoadAndWait", new String[] { frameAddress, timeout });
  }

  /**
   * Returns the cookie string as the processor reports it. No parsing into name-value pairs is
   * done here.
   */
  @Override
  public String getCookie() {
    return commandProcessor.getString("getCookie", new String[0]);
  }

  @Override
  public void verifyCookie(String pattern) {
    doCommandEx("verifyCookie", new String[] { pattern });
  }

  @Override
  public void assertCookie(String pattern) {
    doCommandEx("assertCookie", new String[] { pattern });
  }

  @Override
  public void verifyNotCookie(String pattern) {
    doCommandEx("verifyNotCookie", new String[] { pattern });
  }

  @Override
  public void assertNotCookie(String pattern) {
    doCommandEx("assertNotCookie", new String[] { pattern });

  }

  @Override
  public void waitForCookie(String pattern) {
    doCommandEx("waitForCookie", new String[] { pattern });
  }

  @Override
  public void waitForNotCookie(String pattern) {
    doCommandEx("waitForNotCookie", new String[] { pattern });
  }

  @Override
  public void storeCookie(String variableName) {
    doCommandEx("storeCookie", new String[] { variableName });
  }

  /**
   * The cookie name is the only argument. The value comes back as a String.
   */
  @Override
  public String getCookieByName(String name) {
    return commandProcessor.getString("getCookieByName", new String[] { name });
  }

  @Override
  public void verifyCookieByName(String name, String pattern) {
    doCommandEx("verifyCookieByName", new String[] { name, pattern });
  }

  @Override
  public void assertCookieByName(String name, String pattern) {
    doCommandEx("assertCookieByName", new String[] { name, pattern });
  }

  @Override
  public void verifyNotCookieByName(String name, String pattern) {
    doCommandEx("verifyNotCookieByName", new String[] { name, pattern });
  }

  @Override
  public void assertNotCookieByName(String name, String pattern) {
    doCommandEx("assertNotCookieByName", new String[] { name, pattern });
  }

  @Override
  public void waitForCookieByName(String name, String pattern) {
    doCommandEx("waitForCookieByName", new String[] { name, pattern });
  }

  @Override
  public void waitForNotCookieByName(String name, String pattern) {
    doCommandEx("waitForNotCookieByName", new String[] { name, pattern });
  }

  /**
   * Calls the processor's doCommand directly, like fireEventAndWait, so this store command is
   * never timed, while the other cookie-by-name commands go through doCommandEx.
   */
  @Override
  public void storeCookieByName(String name, String variableName) {
    commandProcessor.doCommand("storeCookieByName", new String[] { name, variableName });
  }

  /**
   * Cookie presence is an untimed boolean query keyed by name, with the same duplicated Not
   * spellings as alerts.
   */
  @Override
  public boolean isCookiePresent(String name) {
    return commandProcessor.getBoolean("isCookiePresent", new String[] { name });
  }

  @Override
  public void verifyCookiePresent(String name) {
    doCommandEx("verifyCookiePresent", new String[] { name });
  }

  @Override
  public void assertCookiePresent(String name) {
    doCommandEx("assertCookiePresent", new String[] { name });
  }

  @Override
  public void verifyNotCookiePresent(String name) {
    doCommandEx("verifyNotCookiePresent", new String[] { name });
  }

  @Override
  public void verifyCookieNotPresent(String name) {
    doCommandEx("verifyCookieNotPresent", new String[] { name });

  }

  @Override
  public void assertNotCookiePresent(String name) {
    doCommandEx("assertNotCookiePresent", new String[] { name });

  }

  @Override
  public void assertCookieNotPresent(String name) {
    doCommandEx("assertCookieNotPresent", new String[] { name });
  }

  @Override
  public void waitForCookiePresent(String name) {
    doCommandEx("waitForCookiePresent", new String[] { name });
  }

  @Override
  public void waitForNotCookiePresent(String name) {
    doCommandEx("waitForNotCookiePresent", new String[] { name });
  }

  @Override
  public void waitForCookieNotPresent(String name) {
    doCommandEx("waitForCookieNotPresent", new String[] { name });

  }

  @Override
  public void storeCookiePresent(String name, String variableName) {
    doCommandEx("storeCookiePresent", new String[] { name, variableName });
  }

  /**
   * The name-value pair and the options string are forwarded as two arguments. This class does not
   * build or split the cookie text.
   */
  @Override
  public void createCookie(String nameValuePair, String optionsString) {
    doCommandEx("createCookie", new String[] { nameValuePair, optionsString });
  }

  @Override
  public void createCookieAndWait(String nameValuePair, String optionsString) {
    doCommandEx("createCookieAndWait", new String[] { nameValuePair, optionsString });

  }

  /**
   * The cookie name and options string are forwarded as given. The options are not parsed here.
   */
  @Override
  public void deleteCookie(String name, String optionsString) {
    doCommandEx("deleteCookie", new String[] { name, optionsString });
  }

  @Override
  public void deleteCookieAndWait(String name, String optionsString) {
    doCommandEx("deleteCookieAndWait", new String[] { name, optionsString });

  }

  /**
   * Takes no arguments. Which cookies count as visible is decided by whatever executes the
   * command.
   */
  @Override
  public void deleteAllVisibleCookies() {
    doCommandEx("deleteAllVisibleCookies", new String[0]);
  }

  @Override
  public void deleteAllVisibleCookiesAndWait() {
    doCommandEx("deleteAllVisibleCookiesAndWait", new String[0]);

  }

  /**
   * Only the command is sent. The LOG field and the LOG_TIMINGS switch used by doCommandEx are not
   * touched by this call.
   */
  @Override
  public void setBrowserLogLevel(String logLevel) {
    doCommandEx("setBrowserLogLevel", new String[] { logLevel });

  }

  @Override
  public void setBrowserLogLevelAndWait(String logLevel) {
    doCommandEx("setBrowserLogLevelAndWait", new String[] { logLevel });
  }

  /**
   * The script text is forwarded as the single argument, with no escaping.
   */
  @Override
  public void runScript(String script) {
    doCommandEx("runScript", new String[] { script });
  }

  @Override
  public void runScriptAndWait(String script) {
    doCommandEx("runScriptAndWait", new String[] { script });

  }

  /**
   * The strategy name first, the function definition second. Both are strings passed unchanged.
   */
  @Override
  public void addLocationStrategy(String strategyName, String functionDefinition) {
    doCommandEx("addLocationStrategy", new String[] { strategyName, functionDefinition });
  }

  @Override
  public void addLocationStrategyAndWait(String strategyName, String functionDefinition) {
    doCommandEx("addLocationStrategyAndWait", new String[] { strategyName, functionDefinition });
  }

  /**
   * The filename and the keyword-argument string are forwarded. No image is returned here, unlike
   * captureScreenshotToString, which hands back a string.
   */
  public void captureEntirePageScreenshot(String filename, String kwargs) {
    doCommandEx("captureEntirePageScreenshot", new String[] { filename, kwargs });
  }

  public void captureEntirePageScreenshotAndWait(String filename, String kwargs) {
    doCommandEx("captureEntirePageScreenshotAndWait", new String[] { filename, kwargs });
  }

  /**
   * The rollup name first, its keyword arguments second, as one unparsed string.
   */
  @Override
  public void rollup(String rollupName, String kwargs) {
    doCommandEx("rollup", new String[] { rollupName, kwargs });
  }

  @Override
  public void rollupAndWait(String rollupName, String kwargs) {
    doCommandEx("rollupAndWait", new String[] { rollupName, kwargs });
  }

  /**
   * Script content first, tag ID second. The same tag ID is what removeScript later takes.
   */
  public void addScript(String scriptContent, String scriptTagId) {
    doCommandEx("addScript", new String[] { scriptContent, scriptTagId });
  }

  public void addScriptAndWait(String scriptContent, String scriptTagId) {
    doCommandEx("addScriptAndWait", new String[] { scriptContent, scriptTagId });
  }

  /**
   * Takes only the tag ID given to addScript.
   */
  @Override
  public void removeScript(String scriptTagId) {
    doCommandEx("removeScript", new String[] { scriptTagId });
  }

  @Override
  public void removeScriptAndWait(String scriptTagId) {
    doCommandEx("removeScriptAndWait", new String[] { scriptTagId });
  }

  /**
   * The library name is forwarded as given. This class keeps no record of which library is in use.
   */
  @Override
  public void useXpathLibrary(String libraryName) {
    doCommandEx("useXpathLibrary", new String[] { libraryName });

  }

  @Override
  public void useXpathLibraryAndWait(String libraryName) {
    doCommandEx("useXpathLibraryAndWait", new String[] { libraryName });
  }

  @Override
  public void store(String expression, String variableName) {
    doCommandEx("store", new String[] { expression, variableName });
  }

  public void storeAndWait(String expression, String variableName) {
    doCommandEx("storeAndWait", new String[] { expression, variableName });
  }

  /**
   * The select locator first, the option specifier second, matching the select command's order.
   */
  @Override
  public void assertSelected(String selectLocator, String optionSpecifier) {
    doCommandEx("assertSelected", new String[] { selectLocator, optionSpecifier });
  }

  @Override
  public void assertSelectedAndWait(String selectLocator, String optionSpecifier) {
    doCommandEx("assertSelectedAndWait", new String[] { selectLocator, optionSpecifier });
  }

  /**
   * Only the message text is sent. It is timed through doCommandEx like any other command.
   */
  @Override
  public void assertFailureOnNext(String message) {
    doCommandEx("assertFailureOnNext", new String[] { message });
  }

  @Override
  public void assertFailureOnNextAndWait(String message) {
    doCommandEx("assertFailureOnNextAndWait", new String[] { message });

  }
  /**
   * Mirrors assertFailureOnNext with its own command name and the message as the only argument.
   */
  @Override
  public void assertErrorOnNext(String message) {
    doCommandEx("assertErrorOnNext", new String[] { message });
  }

  @Override
  public void assertErrorOnNextAndWait(String message) {
    doCommandEx("assertErrorOnNextAndWait", new String[] { message });
  }

  /**
   * The shared path for nearly every command: it calls the processor's doCommand and, only when
   * WebmetricsHttpClient.LOG_TIMINGS is set, brackets the call with a BEGIN log line and a timing
   * record. Any result of the command is dropped, so wrappers that need a value call the
   * processor's getters instead. Because the method is protected, subclasses can send their own
   * commands through the same timing.
   */
  protected void doCommandEx(String cmd, String[] args) {
    // Captured before the flag is checked, so the start time is read on every call, even when
    // timing is off.
    long startTime = System.currentTimeMillis();
    // The begin line is labelled proxyPlainTextRequest() while the end record is labelled
    // doCommandEx(). Keep this in mind when pairing the two in logs by command name.
    if (WebmetricsHttpClient.LOG_TIMINGS) {
      LOG.info("proxyPlainTextRequest() BEGIN cmd = " + cmd);
    }
    // If this throws, the exception goes straight to the caller and the END timing record below is
    // never written, because no try/finally surrounds the call.
    commandProcessor.doCommand(cmd, args);
    // The end time is read only when timing is on. With a start of 1000 ms and an end of 1250 ms,
    // both stamps, 250 ms apart, go to logTimings along with the command name.
    if (WebmetricsHttpClient.LOG_TIMINGS) {
      long endTime = System.currentTimeMillis();
      // Hands the message and both raw timestamps to LogUtil.logTimings. No duration is computed
      // in this class.
      LogUtil.logTimings("doCommandEx() END cmd = " + cmd, startTime, endTime);
    }
  }
}
