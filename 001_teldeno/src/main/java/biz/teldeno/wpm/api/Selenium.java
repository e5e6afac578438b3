/*
 * Declares a browser command set driven entirely by strings: actions on page elements addressed by
 * locator strings, navigation and window handling, cookies and scripts, and queries on page state.
 * Most queries come as a family sharing one stem: a get or is method returns the value, verify and
 * assert forms take the same arguments plus a pattern (none when the getter returns boolean),
 * waitFor forms mirror them, and a store form adds a variableName. Most actions have an AndWait
 * twin with the same parameters and a void result. Every parameter here is a String, including
 * coordinates, timeouts and speeds, so parsing and validation belong to the implementation. Two
 * methods lead out of this string world: flash returns a SeleniumFlash for a located element and
 * getWebDriver exposes a WebDriver.
 */
package biz.teldeno.wpm.api;

import org.openqa.selenium.WebDriver;

/**
 * The interface declares no default methods, so an implementing class must supply every method
 * below, including both spellings of each negated presence check.
 */
public interface Selenium {
        
	  /**
	   * Each element action in this run takes the element's locator as its first argument, and its
	   * AndWait twin keeps exactly the same parameter list, so switching between the two forms
	   * never changes a call's arguments.
	   */
	  void click(String locator);

	    void clickAndWait(String locator);

	    void doubleClick(String locator);

	    void doubleClickAndWait(String locator);

	    void contextMenu(String locator);

	    void contextMenuAndWait(String locator);

	    /**
	     * The At forms add a coordString after the locator; it travels as plain text, so its
	     * format is fixed by the implementation and a malformed value compiles without complaint.
	     */
	    void clickAt(String locator, String coordString);

	    void clickAtAndWait(String locator, String coordString);

	    void doubleClickAt(String locator, String coordString);

	    void doubleClickAtAndWait(String locator, String coordString);

	    void contextMenuAt(String locator, String coordString);

	    void contextMenuAtAndWait(String locator, String coordString);

	    /**
	     * The event to fire is named by the eventName string, so a misspelled event name passes
	     * compilation and can only surface when the implementation handles it.
	     */
	    void fireEvent(String locator, String eventName);

	    void fireEventAndWait(String locator, String eventName);

	    void focus(String locator);

	    void focusAndWait(String locator);

	    void mouseOver(String locator);

	    void mouseOverAndWait(String locator);

	    void mouseOut(String locator);

	    void mouseOutAndWait(String locator);

	    /**
	     * Each combination of the Right and At suffixes is a separately declared method with its
	     * own AndWait twin, rather than one method taking a flag, which is why this run holds so
	     * many near-identical signatures.
	     */
	    void mouseDown(String locator);

	    void mouseDownAndWait(String locator);

	    void mouseDownRight(String locator);

	    void mouseDownRightAndWait(String locator);

	    void mouseDownAt(String locator, String coordString);

	    void mouseDownAtAndWait(String locator, String coordString);

	    void mouseDownRightAt(String locator, String coordString);

	    void mouseDownRightAtAndWait(String locator, String coordString);

	    void mouseUp(String locator);

	    void mouseUpAndWait(String locator);

	    void mouseUpRight(String locator);

	    void mouseUpRightAndWait(String locator);

	    void mouseUpAt(String locator, String coordString);

	    void mouseUpAtAndWait(String locator, String coordString);

	    void mouseUpRightAt(String locator, String coordString);

	    void mouseUpRightAtAndWait(String locator, String coordString);

	    void mouseMove(String locator);

	    void mouseMoveAndWait(String locator);

	    void mouseMoveAt(String locator, String coordString);

	    void mouseMoveAtAndWait(String locator, String coordString);

	    /**
	     * type and typeKeys share the same (locator, value) signature; nothing in the types tells
	     * them apart, so choosing between them depends on what the implementation does with each.
	     */
	    void type(String locator, String value);

	    void typeAndWait(String locator, String value);

	    void typeKeys(String locator, String value);

	    void typeKeysAndWait(String locator, String value);

	    /**
	     * Speed is taken and returned as a String; setSpeedAndWait is declared ahead of setSpeed
	     * but takes the same single value parameter.
	     */
	    void setSpeedAndWait(String value);

	    /**
	     * getSpeed takes no argument, so its verify, assert and waitFor forms take only a pattern
	     * and storeSpeed only a variableName; getLocation, getTitle, getBodyText, getHtmlSource
	     * and getCookie repeat this shape.
	     */
	    String getSpeed();

	    void setSpeed(String value);

	    void verifySpeed(String pattern);

	    void assertSpeed(String pattern);

	    void verifyNotSpeed(String pattern);

	    void assertNotSpeed(String pattern);

	    void waitForSpeed(String pattern);

	    void waitForNotSpeed(String pattern);

	    void storeSpeed(String variableName);

	    void check(String locator);

	    void checkAndWait(String locator);

	    void uncheck(String locator);

	    void uncheckAndWait(String locator);

	    /**
	     * The select element's locator comes first and the optionLocator second; both are Strings,
	     * so swapping them still compiles and the order must be kept by hand at every call site.
	     */
	    void select(String selectLocator, String optionLocator);

	    void selectAndWait(String selectLocator, String optionLocator);

	    void addSelection(String locator, String optionLocator);

	    void addSelectionAndWait(String locator, String optionLocator);

	    void removeSelection(String locator, String optionLocator);

	    void removeSelectionAndWait(String locator, String optionLocator);

	    /**
	     * removeAllSelections needs only the select element's locator, unlike its neighbours,
	     * which also name an option.
	     */
	    void removeAllSelections(String locator);

	    void removeAllSelectionsAndWait(String locator);

	    /**
	     * submit addresses the form itself by locator rather than a control inside it.
	     */
	    void submit(String formLocator);

	    void submitAndWait(String formLocator);

	    /**
	     * The url is a plain String with no URL type, so any checking of its form happens inside
	     * the implementation.
	     */
	    void open(String url);

	    void openAndWait(String url);

	    /**
	     * Windows are addressed by a windowID string while frames are addressed by an element
	     * locator, so selectWindow and selectFrame take different kinds of identifier even though
	     * both parameters are Strings.
	     */
	    void openWindow(String url, String windowID);

	    void openWindowAndWait(String url, String windowID);

	    void selectWindow(String windowID);

	    void selectWindowAndWait(String windowID);

	    void selectFrame(String locator);

	    void selectFrameAndWait(String locator);

	    /**
	     * waitForPopUp takes its timeout per call, as a String; among the waitFor methods only it,
	     * waitForCondition, waitForPageToLoad and waitForFrameToLoad carry a timeout, and each of
	     * these four also has an AndWait form.
	     */
	    void waitForPopUp(String windowID, String timeout);

	    void waitForPopUpAndWait(String windowID, String timeout);

	    void chooseCancelOnNextConfirmation();

	    void chooseCancelOnNextConfirmationAndWait();

	    void chooseOkOnNextConfirmation();

	    void chooseOkOnNextConfirmationAndWait();

	    /**
	     * goBack, refresh and close carry no window or frame argument, so which window they affect
	     * is not chosen at the call site.
	     */
	    void goBack();

	    /**
	     * Simulates the user clicking the "back" button on their browser and waits for
	     * the page to load.
	     * 
	     */
	    void goBackAndWait();

	    /**
	     * Simulates the user clicking the "Refresh" button on their browser.
	     * 
	     */
	    void refresh();

	    /**
	     * Simulates the user clicking the "Refresh" button on their browser and waits
	     * for the page to load.
	     * 
	     */
	    void refreshAndWait();

	    /**
	     * Simulates the user clicking the "close" button in the titlebar of a popup
	     * window or tab.
	     * 
	     */
	    void close();

	    /**
	     * Simulates the user clicking the "close" button in the titlebar of a popup
	     * window or tab.
	     * 
	     */
	    void closeAndWait();

	    /**
	     * Alert, prompt and confirmation presence each come as an is method returning boolean;
	     * their verify, assert and waitFor forms take no pattern, since there is no value beyond
	     * that boolean to match.
	     */
	    boolean isAlertPresent();

	    void verifyAlertPresent();

	    void assertAlertPresent();

	    void verifyNotAlertPresent();

	    /**
	     * Two spellings, NotAlertPresent and AlertNotPresent, are declared side by side for
	     * verify, assert and waitFor; callers may use either, and an implementing class has to
	     * provide both.
	     */
	    void verifyAlertNotPresent();

	    void assertNotAlertPresent();

	    void assertAlertNotPresent();

	    void waitForAlertPresent();

	    void waitForNotAlertPresent();

	    void waitForAlertNotPresent();

	    /**
	     * The store form of a boolean query adds only the variableName; there is no pattern to
	     * pass.
	     */
	    void storeAlertPresent(String variableName);

	    boolean isPromptPresent();

	    void verifyPromptPresent();

	    void assertPromptPresent();

	    void verifyNotPromptPresent();

	    void verifyPromptNotPresent();

	    void assertNotPromptPresent();

	    void assertPromptNotPresent();

	    void waitForPromptPresent();

	    void waitForNotPromptPresent();

	    void waitForPromptNotPresent();

	    boolean isConfirmationPresent();

	    void verifyConfirmationPresent();

	    void assertConfirmationPresent();

	    void verifyNotConfirmationPresent();

	    void verifyConfirmationNotPresent();

	    void assertNotConfirmationPresent();

	    void assertConfirmationNotPresent();

	    void waitForConfirmationPresent();

	    void waitForNotConfirmationPresent();

	    void waitForConfirmationNotPresent();

	    void storeConfirmationPresent(String variableName);

	    /**
	     * getAlert and getConfirmation return a String, so unlike the presence checks above, their
	     * verify, assert and waitFor forms take a pattern to compare against that string.
	     */
	    String getAlert();

	    void verifyAlert(String pattern);

	    void assertAlert(String pattern);

	    void verifyNotAlert(String pattern);

	    void assertNotAlert(String pattern);

	    void waitForAlert(String pattern);

	    void waitForNotAlert(String pattern);

	    void storeAlert(String variableName);

	    String getConfirmation();

	    void verifyConfirmation(String pattern);

	    void assertConfirmation(String pattern);

	    void verifyNotConfirmation(String pattern);

	    void assertNotConfirmation(String pattern);

	    void waitForConfirmation(String pattern);

	    void waitForNotConfirmation(String pattern);

	    void storeConfirmation(String variableName);

	    String getLocation();

	    void verifyLocation(String pattern);

	    void assertLocation(String pattern);

	    void verifyNotLocation(String pattern);

	    void assertNotLocation(String pattern);

	    void waitForLocation(String pattern);

	    void waitForNotLocation(String pattern);

	    void storeLocation(String variableName);

	    String getTitle();

	    void verifyTitle(String pattern);

	    void assertTitle(String pattern);

	    void verifyNotTitle(String pattern);

	    void assertNotTitle(String pattern);

	    void waitForTitle(String pattern);

	    void waitForNotTitle(String pattern);

	    void storeTitle(String variableName);

	    String getBodyText();

	    void verifyBodyText(String pattern);

	    void assertBodyText(String pattern);

	    void verifyNotBodyText(String pattern);

	    void assertNotBodyText(String pattern);

	    void waitForBodyText(String pattern);

	    void waitForNotBodyText(String pattern);

	    void storeBodyText(String variableName);

	    /**
	     * getValue and getText each take one locator; their store forms keep the locator first and
	     * add the variableName second.
	     */
	    String getValue(String locator);

	    void verifyValue(String locator, String pattern);

	    void assertValue(String locator, String pattern);

	    void verifyNotValue(String locator, String pattern);

	    void assertNotValue(String locator, String pattern);

	    void waitForValue(String locator, String pattern);

	    void waitForNotValue(String locator, String pattern);

	    void storeValue(String locator, String variableName);

	    String getText(String locator);

	    void verifyText(String locator, String pattern);

	    void assertText(String locator, String pattern);

	    void verifyNotText(String locator, String pattern);

	    void assertNotText(String locator, String pattern);

	    void waitForText(String locator, String pattern);

	    void waitForNotText(String locator, String pattern);

	    void storeText(String locator, String variableName);

	    /**
	     * highlight has only the locator and its AndWait twin, with no query family around it.
	     */
	    void highlight(String locator);

	    void highlightAndWait(String locator);

	    /**
	     * The script goes in as a String and its result comes back as a String whatever the script
	     * evaluates to; storeEval keeps the script first and the variableName second.
	     */
	    String getEval(String script);

	    void verifyEval(String script, String pattern);

	    void assertEval(String script, String pattern);

	    void verifyNotEval(String script, String pattern);

	    void assertNotEval(String script, String pattern);

	    void waitForEval(String script, String pattern);

	    void waitForNotEval(String script, String pattern);

	    void storeEval(String script, String variableName);

	    /**
	     * isChecked follows the boolean shape: verify, assert and waitFor take just the locator,
	     * and storeChecked adds the variableName.
	     */
	    boolean isChecked(String locator);

	    void verifyChecked(String locator);

	    void assertChecked(String locator);

	    void verifyNotChecked(String locator);

	    void assertNotChecked(String locator);

	    void waitForChecked(String locator);

	    void waitForNotChecked(String locator);

	    void storeChecked(String locator, String variableName);

	    /**
	     * The whole cell address is one string, so how it names a table, row and column is up to
	     * the implementation rather than the signature.
	     */
	    String getTable(String tableCellAddress);

	    void verifyTable(String tableCellAddress, String pattern);

	    void assertTable(String tableCellAddress, String pattern);

	    void verifyNotTable(String tableCellAddress, String pattern);

	    void assertNotTable(String tableCellAddress, String pattern);

	    void waitForTable(String tableCellAddress, String pattern);

	    void waitForNotTable(String tableCellAddress, String pattern);

	    void storeTable(String tableCellAddress, String variableName);

	    /**
	     * Plural selection getters such as getSelectedLabels return String[], while their singular
	     * partners return one String; the verify forms of both still take a single pattern String,
	     * so how an array is matched against it is left to the implementation.
	     */
	    String[] getSelectedLabels(String selectLocator);

	    void verifySelectedLabels(String selectLocator, String pattern);

	    void assertSelectedLabels(String selectLocator, String pattern);

	    void verifyNotSelectedLabels(String selectLocator, String pattern);

	    void assertNotSelectedLabels(String selectLocator, String pattern);

	    void waitForSelectedLabels(String selectLocator, String pattern);

	    void waitForNotSelectedLabels(String selectLocator, String pattern);

	    void storeSelectedLabels(String selectLocator, String variableName);

	    String getSelectedLabel(String selectLocator);

	    void verifySelectedLabel(String selectLocator, String pattern);

	    void assertSelectedLabel(String selectLocator, String pattern);

	    void verifyNotSelectedLabel(String selectLocator, String pattern);

	    void assertNotSelectedLabel(String selectLocator, String pattern);

	    void waitForSelectedLabel(String selectLocator, String pattern);

	    void waitForNotSelectedLabel(String selectLocator, String pattern);

	    void storeSelectedLabel(String selectLocator, String variableName);

	    String[] getSelectedValues(String selectLocator);

	    void verifySelectedValues(String selectLocator, String pattern);

	    void assertSelectedValues(String selectLocator, String pattern);

	    void verifyNotSelectedValues(String selectLocator, String pattern);

	    void assertNotSelectedValues(String selectLocator, String pattern);

	    void waitForSelectedValues(String selectLocator, String pattern);

	    void waitForNotSelectedValues(String selectLocator, String pattern);

	    void storeSelectedValues(String selectLocator, String variableName);

	    String getSelectedValue(String selectLocator);

	    void verifySelectedValue(String selectLocator, String pattern);

	    void assertSelectedValue(String selectLocator, String pattern);

	    void verifyNotSelectedValue(String selectLocator, String pattern);

	    void assertNotSelectedValue(String selectLocator, String pattern);

	    void waitForSelectedValue(String selectLocator, String pattern);

	    void waitForNotSelectedValue(String selectLocator, String pattern);

	    void storeSelectedValue(String selectLocator, String variableName);

	    String[] getSelectedIndexes(String selectLocator);

	    void verifySelectedIndexes(String selectLocator, String pattern);

	    void assertSelectedIndexes(String selectLocator, String pattern);

	    void verifyNotSelectedIndexes(String selectLocator, String pattern);

	    void assertNotSelectedIndexes(String selectLocator, String pattern);

	    void waitForSelectedIndexes(String selectLocator, String pattern);

	    void waitForNotSelectedIndexes(String selectLocator, String pattern);

	    void storeSelectedIndexes(String selectLocator, String variableName);

	    /**
	     * getSelectedIndex returns the index as a String, unlike getElementIndex further down,
	     * which returns a Number.
	     */
	    String getSelectedIndex(String selectLocator);

	    void verifySelectedIndex(String selectLocator, String pattern);

	    void assertSelectedIndex(String selectLocator, String pattern);

	    void verifyNotSelectedIndex(String selectLocator, String pattern);

	    void assertNotSelectedIndex(String selectLocator, String pattern);

	    void waitForSelectedIndex(String selectLocator, String pattern);

	    void waitForNotSelectedIndex(String selectLocator, String pattern);

	    void storeSelectedIndex(String selectLocator, String variableName);

	    String[] getSelectedIds(String selectLocator);

	    void verifySelectedIds(String selectLocator, String pattern);

	    void assertSelectedIds(String selectLocator, String pattern);

	    void verifyNotSelectedIds(String selectLocator, String pattern);

	    void assertNotSelectedIds(String selectLocator, String pattern);

	    void waitForSelectedIds(String selectLocator, String pattern);

	    void waitForNotSelectedIds(String selectLocator, String pattern);

	    void storeSelectedIds(String selectLocator, String variableName);

	    String getSelectedId(String selectLocator);

	    void verifySelectedId(String selectLocator, String pattern);

	    void assertSelectedId(String selectLocator, String pattern);

	    void verifyNotSelectedId(String selectLocator, String pattern);

	    void assertNotSelectedId(String selectLocator, String pattern);

	    void waitForSelectedId(String selectLocator, String pattern);

	    void waitForNotSelectedId(String selectLocator, String pattern);

	    void storeSelectedId(String selectLocator, String variableName);

	    /**
	     * isSomethingSelected is the boolean query for a select element, so its verify, assert and
	     * waitFor forms need only the select locator.
	     */
	    boolean isSomethingSelected(String selectLocator);

	    void verifySomethingSelected(String selectLocator);

	    void assertSomethingSelected(String selectLocator);

	    void verifyNotSomethingSelected(String selectLocator);

	    void assertNotSomethingSelected(String selectLocator);

	    void waitForSomethingSelected(String selectLocator);

	    void waitForNotSomethingSelected(String selectLocator);

	    void storeSomethingSelected(String selectLocator, String variableName);

	    /**
	     * getSelectOptions returns String[] for the given select element, and its checking forms
	     * again compare that array against one pattern string.
	     */
	    String[] getSelectOptions(String selectLocator);

	    void verifySelectOptions(String selectLocator, String pattern);

	    void assertSelectOptions(String selectLocator, String pattern);

	    void verifyNotSelectOptions(String selectLocator, String pattern);

	    void assertNotSelectOptions(String selectLocator, String pattern);

	    void waitForSelectOptions(String selectLocator, String pattern);

	    void waitForNotSelectOptions(String selectLocator, String pattern);

	    void storeSelectOptions(String selectLocator, String variableName);

	    /**
	     * A single attributeLocator is taken rather than a separate element locator and attribute
	     * name, so any split into those two parts happens inside the implementation.
	     */
	    String getAttribute(String attributeLocator);

	    void verifyAttribute(String attributeLocator, String pattern);

	    void assertAttribute(String attributeLocator, String pattern);

	    void verifyNotAttribute(String attributeLocator, String pattern);

	    void assertNotAttribute(String attributeLocator, String pattern);

	    void waitForAttribute(String attributeLocator, String pattern);

	    void waitForNotAttribute(String attributeLocator, String pattern);

	    void storeAttribute(String attributeLocator, String variableName);

	    /**
	     * Here the pattern is the query itself rather than a value to compare with a result, so
	     * verifyTextPresent and its siblings take the same single argument, and storeTextPresent
	     * adds the variableName after it.
	     */
	    boolean isTextPresent(String pattern);

	    void verifyTextPresent(String pattern);

	    void assertTextPresent(String pattern);

	    void verifyNotTextPresent(String pattern);

	    void verifyTextNotPresent(String pattern);

	    void assertNotTextPresent(String pattern);

	    void assertTextNotPresent(String pattern);

	    void waitForTextPresent(String pattern);

	    void waitForNotTextPresent(String pattern);

	    void waitForTextNotPresent(String pattern);

	    void storeTextPresent(String pattern, String variableName);

	    /**
	     * isElementPresent, isVisible and isEditable follow the boolean shape; of the three, only
	     * isElementPresent carries the extra ElementNotPresent spelling alongside
	     * NotElementPresent.
	     */
	    boolean isElementPresent(String locator);

	    void verifyElementPresent(String locator);

	    void assertElementPresent(String locator);

	    void verifyNotElementPresent(String locator);

	    void verifyElementNotPresent(String locator);

	    void assertNotElementPresent(String locator);

	    void assertElementNotPresent(String locator);

	    void waitForElementPresent(String locator);

	    void waitForNotElementPresent(String locator);

	    void waitForElementNotPresent(String locator);

	    void storeElementPresent(String locator, String variableName);

	    boolean isVisible(String locator);

	    void verifyVisible(String locator);

	    void assertVisible(String locator);

	    void verifyNotVisible(String locator);

	    void assertNotVisible(String locator);

	    void waitForVisible(String locator);

	    void waitForNotVisible(String locator);

	    void storeVisible(String locator, String variableName);

	    boolean isEditable(String locator);

	    void verifyEditable(String locator);

	    void assertEditable(String locator);

	    void verifyNotEditable(String locator);

	    void assertNotEditable(String locator);

	    void waitForEditable(String locator);

	    void waitForNotEditable(String locator);

	    void storeEditable(String locator, String variableName);

	    /**
	     * getAllButtons, getAllLinks and getAllFields take no argument and return String[]; their
	     * checking forms take only a pattern.
	     */
	    String[] getAllButtons();

	    void verifyAllButtons(String pattern);

	    void assertAllButtons(String pattern);

	    void verifyNotAllButtons(String pattern);

	    void assertNotAllButtons(String pattern);

	    void waitForAllButtons(String pattern);

	    void waitForNotAllButtons(String pattern);

	    String[] getAllLinks();

	    void verifyAllLinks(String pattern);

	    void assertAllLinks(String pattern);

	    void verifyNotAllLinks(String pattern);

	    void assertNotAllLinks(String pattern);

	    void waitForAllLinks(String pattern);

	    void waitForNotAllLinks(String pattern);

	    String[] getAllFields();

	    void verifyAllFields(String pattern);

	    void assertAllFields(String pattern);

	    void verifyNotAllFields(String pattern);

	    void assertNotAllFields(String pattern);

	    void waitForAllFields(String pattern);

	    void waitForNotAllFields(String pattern);

	    /**
	     * Only an attributeName is passed, with no locator or window, and the result is a
	     * String[]; storeAttributeFromAllWindows pairs that name with the variableName.
	     */
	    String[] getAttributeFromAllWindows(String attributeName);

	    void verifyAttributeFromAllWindows(String attributeName, String pattern);

	    void assertAttributeFromAllWindows(String attributeName, String pattern);

	    void verifyNotAttributeFromAllWindows(String attributeName, String pattern);

	    void assertNotAttributeFromAllWindows(String attributeName, String pattern);

	    void waitForAttributeFromAllWindows(String attributeName, String pattern);

	    void waitForNotAttributeFromAllWindows(String attributeName, String pattern);

	    void storeAttributeFromAllWindows(String attributeName, String variableName);

	    /**
	     * dragdrop and dragAndDrop have identical (locator, movementsString) signatures, so the
	     * types alone do not tell them apart; movementsString is free text read by the
	     * implementation.
	     */
	    void dragdrop(String locator, String movementsString);

	    void dragdropAndWait(String locator, String movementsString);

	    /**
	     * The mouse speed arrives as a pixels String, not a number.
	     */
	    void setMouseSpeed(String pixels);

	    void setMouseSpeedAndWait(String pixels);

	    void dragAndDrop(String locator, String movementsString);

	    void dragAndDropAndWait(String locator, String movementsString);

	    /**
	     * Both arguments are locator Strings, the dragged element first and the destination
	     * second; swapping them compiles, so the order must be kept by hand.
	     */
	    void dragAndDropToObject(String locatorOfObjectToBeDragged, String locatorOfDragDestinationObject);

	    void dragAndDropToObjectAndWait(String locatorOfObjectToBeDragged, String locatorOfDragDestinationObject);

	    /**
	     * Gives focus to the currently selected window
	     * 
	     */
	    void windowFocus();

	    /**
	     * Gives focus to the currently selected window and waits for page to load.
	     * 
	     */
	    void windowFocusAndWait();

	    /**
	     * Resize currently selected window to take up the entire screen
	     * 
	     */
	    void windowMaximize();

	    /**
	     * Resize currently selected window to take up the entire screen and waits for
	     * page to load.
	     * 
	     */
	    void windowMaximizeAndWait();

	    /**
	     * Window names and titles come back as String[] from argument-free getters whose checking
	     * forms take only a pattern.
	     */
	    String[] getAllWindowNames();

	    void verifyAllWindowNames(String pattern);

	    void assertAllWindowNames(String pattern);

	    void verifyNotAllWindowNames(String pattern);

	    void assertNotAllWindowNames(String pattern);

	    void waitForAllWindowNames(String pattern);

	    void waitForNotAllWindowNames(String pattern);

	    String[] getAllWindowTitles();

	    void verifyAllWindowTitles(String pattern);

	    void assertAllWindowTitles(String pattern);

	    void verifyNotAllWindowTitles(String pattern);

	    void assertNotAllWindowTitles(String pattern);

	    void waitForAllWindowTitles(String pattern);

	    void waitForNotAllWindowTitles(String pattern);

	    /**
	     * getHtmlSource returns the source as one String, checked and stored like the other
	     * argument-free getters.
	     */
	    String getHtmlSource();

	    void verifyHtmlSource(String pattern);

	    void assertHtmlSource(String pattern);

	    void verifyNotHtmlSource(String pattern);

	    void assertNotHtmlSource(String pattern);

	    void waitForHtmlSource(String pattern);

	    void waitForNotHtmlSource(String pattern);

	    void storeHtmlSource(String variableName);

	    /**
	     * The cursor position is passed as a String after the locator, so its meaning is set by
	     * the implementation.
	     */
	    void setCursorPosition(String locator, String position);

	    void setCursorPositionAndWait(String locator, String position);

	    /**
	     * getElementIndex, the position and size getters and getXpathCount return
	     * java.lang.Number, so callers must choose intValue or doubleValue themselves, while the
	     * matching verify forms still take the expected value as a String pattern.
	     */
	    Number getElementIndex(String locator);

	    void verifyElementIndex(String locator, String pattern);

	    void assertElementIndex(String locator, String pattern);

	    void verifyNotElementIndex(String locator, String pattern);

	    void assertNotElementIndex(String locator, String pattern);

	    void waitForElementIndex(String locator, String pattern);

	    void waitForNotElementIndex(String locator, String pattern);

	    void storeElementIndex(String locator, String variableName);

	    /**
	     * isOrdered takes two locators whose order is part of the question; both are Strings, so a
	     * swapped pair compiles and asks the reverse question.
	     */
	    boolean isOrdered(String locator1, String locator2);

	    void verifyOrdered(String locator1, String locator2);

	    void assertOrdered(String locator1, String locator2);

	    void verifyNotOrdered(String locator1, String locator2);

	    void assertNotOrdered(String locator1, String locator2);

	    void waitForOrdered(String locator1, String locator2);

	    void waitForNotOrdered(String locator1, String locator2);

	    void storeOrdered(String locator1, String locator2, String variableName);

	    Number getElementPositionLeft(String locator);

	    void verifyElementPositionLeft(String locator, String pattern);

	    void assertElementPositionLeft(String locator, String pattern);

	    void verifyNotElementPositionLeft(String locator, String pattern);

	    void assertNotElementPositionLeft(String locator, String pattern);

	    void waitForElementPositionLeft(String locator, String pattern);

	    void waitForNotElementPositionLeft(String locator, String pattern);

	    void storeElementPositionLeft(String locator, String variableName);

	    Number getElementPositionTop(String locator);

	    void verifyElementPositionTop(String locator, String pattern);

	    void assertElementPositionTop(String locator, String pattern);

	    void verifyNotElementPositionTop(String locator, String pattern);

	    void assertNotElementPositionTop(String locator, String pattern);

	    void waitForElementPositionTop(String locator, String pattern);

	    void waitForNotElementPositionTop(String locator, String pattern);

	    void storeElementPositionTop(String locator, String variableName);

	    Number getElementWidth(String locator);

	    void verifyElementWidth(String locator, String pattern);

	    void assertElementWidth(String locator, String pattern);

	    void verifyNotElementWidth(String locator, String pattern);

	    void assertNotElementWidth(String locator, String pattern);

	    void waitForElementWidth(String locator, String pattern);

	    void waitForNotElementWidth(String locator, String pattern);

	    void storeElementWidth(String locator, String variableName);

	    Number getElementHeight(String locator);

	    void verifyElementHeight(String locator, String pattern);

	    void assertElementHeight(String locator, String pattern);

	    void verifyNotElementHeight(String locator, String pattern);

	    void assertNotElementHeight(String locator, String pattern);

	    void waitForElementHeight(String locator, String pattern);

	    void waitForNotElementHeight(String locator, String pattern);

	    void storeElementHeight(String locator, String variableName);

	    /**
	     * getExpression takes an expression String and returns a String; storeExpression places
	     * the variableName after it.
	     */
	    String getExpression(String expression);

	    void verifyExpression(String expression, String pattern);

	    void assertExpression(String expression, String pattern);

	    void verifyNotExpression(String expression, String pattern);

	    void assertNotExpression(String expression, String pattern);

	    void waitForExpression(String expression, String pattern);

	    void waitForNotExpression(String expression, String pattern);

	    void storeExpression(String expression, String variableName);

	    /**
	     * The xpath is a plain String and the count comes back as a Number.
	     */
	    Number getXpathCount(String xpath);

	    void verifyXpathCount(String xpath, String pattern);

	    void assertXpathCount(String xpath, String pattern);

	    void verifyNotXpathCount(String xpath, String pattern);

	    void assertNotXpathCount(String xpath, String pattern);

	    void waitForXpathCount(String xpath, String pattern);

	    void waitForNotXpathCount(String xpath, String pattern);

	    void storeXpathCount(String xpath, String variableName);

	    /**
	     * assignId takes the element's locator first and the identifier second, both as Strings.
	     */
	    void assignId(String locator, String identifier);

	    void assignIdAndWait(String locator, String identifier);

	    /**
	     * The ignore setting is passed as a String rather than a boolean.
	     */
	    void ignoreAttributesWithoutValueAndWait(String ignore);

	    /**
	     * waitForCondition takes its script and its timeout per call, both as Strings.
	     */
	    void waitForCondition(String script, String timeout);

	    void waitForConditionAndWait(String script, String timeout);

	    /**
	     * setTimeout receives the timeout as a String and has no target argument.
	     */
	    void setTimeout(String timeout);

	    /**
	     * waitForPageToLoad takes only a timeout, while waitForFrameToLoad also names the frame
	     * through a frameAddress string.
	     */
	    void waitForPageToLoad(String timeout);

	    void waitForPageToLoadAndWait(String timeout);

	    void waitForFrameToLoad(String frameAddress, String timeout);

	    void waitForFrameToLoadAndWait(String frameAddress, String timeout);

	    /**
	     * getCookie takes no name and returns one String, whereas getCookieByName below selects a
	     * single cookie by name.
	     */
	    String getCookie();

	    void verifyCookie(String pattern);

	    void assertCookie(String pattern);

	    void verifyNotCookie(String pattern);

	    void assertNotCookie(String pattern);

	    void waitForCookie(String pattern);

	    void waitForNotCookie(String pattern);

	    void storeCookie(String variableName);

	    String getCookieByName(String name);

	    void verifyCookieByName(String name, String pattern);

	    void assertCookieByName(String name, String pattern);

	    void verifyNotCookieByName(String name, String pattern);

	    void assertNotCookieByName(String name, String pattern);

	    void waitForCookieByName(String name, String pattern);

	    void waitForNotCookieByName(String name, String pattern);

	    void storeCookieByName(String name, String variableName);

	    /**
	     * isCookiePresent takes the cookie name and, like the other presence checks, has both
	     * NotCookiePresent and CookieNotPresent spellings.
	     */
	    boolean isCookiePresent(String name);

	    void verifyCookiePresent(String name);

	    void assertCookiePresent(String name);

	    void verifyNotCookiePresent(String name);

	    void verifyCookieNotPresent(String name);

	    void assertNotCookiePresent(String name);

	    void assertCookieNotPresent(String name);

	    void waitForCookiePresent(String name);

	    void waitForCookieNotPresent(String name);

	    void waitForNotCookiePresent(String name);

	    void storeCookiePresent(String name, String variableName);

	    /**
	     * createCookie takes the name and value together in one nameValuePair string plus an
	     * optionsString; deleteCookie takes only the name with its own optionsString.
	     */
	    void createCookie(String nameValuePair, String optionsString);

	    void createCookieAndWait(String nameValuePair, String optionsString);

	    void deleteCookie(String name, String optionsString);

	    void deleteCookieAndWait(String name, String optionsString);

	    /**
	     * deleteAllVisibleCookies takes no argument, so nothing at the call narrows which cookies
	     * it affects.
	     */
	    void deleteAllVisibleCookies();

	    void deleteAllVisibleCookiesAndWait();

	    /**
	     * The log level is given as a String.
	     */
	    void setBrowserLogLevel(String logLevel);

	    void setBrowserLogLevelAndWait(String logLevel);

	    /**
	     * runScript, addLocationStrategy, rollup, removeScript and useXpathLibrary all pass
	     * scripts, function definitions, names or kwargs as plain Strings for the implementation
	     * to interpret.
	     */
	    void runScript(String script);

	    void runScriptAndWait(String script);

	    void addLocationStrategy(String strategyName, String functionDefinition);

	    void addLocationStrategyAndWait(String strategyName, String functionDefinition);

	    void rollup(String rollupName, String kwargs);

	    void rollupAndWait(String rollupName, String kwargs);

	    void removeScript(String scriptName);

	    void removeScriptAndWait(String scriptName);

	    void useXpathLibrary(String libraryName);

	    void useXpathLibraryAndWait(String libraryName);

	    /**
	     * The wait time arrives as a String.
	     */
	    void pause(String waitTime);

	    void pauseAndWait(String waitTime);

	    /**
	     * store takes a literal value and a variableName and has no verify, assert or AndWait
	     * partners.
	     */
	    void store(String value, String variableName);

	    /**
	     * assertSelected, assertFailureOnNext and assertErrorOnNext are the assert methods that
	     * also have AndWait forms; the others in this interface have none.
	     */
	    void assertSelected(String selectLocator, String optionSpecifier);

	    void assertSelectedAndWait(String selectLocator, String optionSpecifier);

	    void assertFailureOnNext(String message);

	    void assertFailureOnNextAndWait(String message);

	    void assertErrorOnNext(String message);

	    void assertErrorOnNextAndWait(String message);
	    
	    /**
	     * flash returns a SeleniumFlash for the located element; that interface, unlike this one,
	     * types frame numbers, coordinates and percentages as int.
	     */
	    SeleniumFlash flash(String locator);
	    
	    /**
	     * getWebDriver exposes an org.openqa.selenium.WebDriver, the one type here from outside
	     * java.lang and this package, so callers can reach that driver alongside these string
	     * commands.
	     */
	    WebDriver getWebDriver();
}
