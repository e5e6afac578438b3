/*
 * Drives a Flex application embedded in a web page through a Selenium session by sending it small
 * XML command strings. The constructor waits until the Flash object exposes its playFromSelenium
 * function and then adds a hidden bridge input to the page. Each action, verification and property
 * read builds a UIEvent or Verify document and hands it to callFlexMethod, which uses that bridge
 * input to carry the Flash method's return value back to Java. The constructor must return
 * normally before any other method can work.
 */
package biz.teldeno.webmetrics.agent.api;

public class WebmetricsFlexMonkey {

    private WebmetricsSelenium selenium;
    private String flashObjectId;

    /**
     * Blocks until the Flash object is ready or timeoutMillis has passed. The do-while makes at
     * least one probe even with a timeout of zero, and polls every 100 ms after that.
     */
    public WebmetricsFlexMonkey(WebmetricsSelenium selenium, long timeoutMillis, String flashObjectId){
    	this.selenium = selenium;
    	this.flashObjectId = flashObjectId;

    	selenium.waitForElementPresent(flashObjectId);

    	long testTimeout = System.currentTimeMillis();
    	do {
    		// The check below rejects both a Java null and the text "null", so the loop keeps
    		// waiting until the function is actually exposed on the element.
    		String val = selenium.getEval("window.document.getElementById('"+flashObjectId+"').playFromSelenium");
    		if(val!=null && !"null".equals(val)){
    			
	               // Add a hidden input for communication with the SWF
	            selenium.getEval(""+
	              "var i = window.document.createElement('input'); " +
	              "i.id = 'selenium_bridge'; " +
	              "i.type = 'hidden'; "+
	              "window.document.body.appendChild(i); "+
	              "i.value = 'novalue';");
	              
	            // Returning skips the timeout exception. The bridge input is created once here,
	            // and callFlexMethod relies on it already being in the page.
	            return;
    		}

    		try {
    			Thread.sleep(100);
    		}catch(InterruptedException ie){
    			Thread.interrupted();
    		}
    	}while((System.currentTimeMillis()-testTimeout)<=timeoutMillis);

    	// Reached only when the elapsed time exceeds timeoutMillis without the entry point
    	// appearing; for example, 5000 ms allows roughly fifty 100 ms polls.
    	throw new RuntimeException("Timed out waiting for FlexMonkey");
    }

    public void input(String elementName, String value) {
        playFromSelenium("Input", elementName, value);
    }

    public void changeFocus(String elementName){
    	playFromSelenium("ChangeFocus", elementName);
    }

    public void open(String elementName){
    	playFromSelenium("Open", elementName);
    }

    public void change(String elementName, String value){
        playFromSelenium("Change", elementName, value);
    }

    public void click(String elementName) {
        playFromSelenium("Click", elementName);
    }

    public void select(String elementName, String labelName) {
    	playFromSelenium("Select", elementName, labelName);
    }

    public void selectText(String elementName, int startPos, int endPos){
    	// The two positions become two arg elements, start first and then end.
    	playFromSelenium("SelectText", elementName, startPos, endPos);
    }

    public void verifyProperty(String elementName, String propertyName, String expectedValue){
    	if(!verifyFromSelenium(elementName, propertyName, expectedValue, "property")){
    		// The message repeats all three arguments so a failed check can be traced to its call.
    		throw new WebmetricsScriptException("Verification failed, verifyProperty('"+elementName+"', '"+propertyName+"', '"+expectedValue+"') is false");
    	}
    }
    
    public String getProperty(String elementName, String propertyName){
    	return getForSelenium(elementName, propertyName, "property");
    }
    
    /**
     * Builds the event from its arguments. For example, click("okButton") sends <UIEvent
     * command="Click" value="okButton" prop="automationName"></UIEvent>, and input("name", "bob")
     * adds <arg value="bob"/>. Each extra argument becomes an arg element, in order, written with
     * its toString form.
     */
    public void playFromSelenium(String command, String name, Object... args){
    	StringBuilder loc = new StringBuilder();
    	loc.append("<UIEvent command=\"").append(command).append("\" value=\"").append(name).append("\" prop=\"automationName\">");
    	for(Object arg : args){
    		loc.append("<arg value=\"").append(arg).append("\"/>");
    	}
    	loc.append("</UIEvent>");

    	callFlexMethod("playFromSelenium", loc.toString());
    }

    /**
     * Returns true only when the Flash side answers exactly "true"; any other text counts as a
     * failed check. A script error inside Flash surfaces as a WebmetricsScriptException from
     * callFlexMethod rather than as false.
     */
    public boolean verifyFromSelenium(String elementName, String propertyName, String expectedValue, String type){
    	StringBuilder loc = new StringBuilder();
    	loc.append("<Verify value=\"").append(elementName).append("\" prop=\"automationName\">");
    	loc.append("<Attribute name=\"").append(propertyName).append("\" expectedValue=\"").append(expectedValue).append("\" type=\"").append(type).append("\"/>");
    	loc.append("</Verify>");

    	String result = callFlexMethod("verifyFromSelenium", loc.toString());
    	return (result.equals("true"));
    }

    /**
     * Uses the same Verify shape as verification but without expectedValue, and returns the Flash
     * side's answer unchanged as text.
     */
    public String getForSelenium(String elementName, String propertyName, String type){
    	StringBuilder loc = new StringBuilder();
    	loc.append("<Verify value=\"").append(elementName).append("\" prop=\"automationName\">");
    	loc.append("<Attribute name=\"").append(propertyName).append("\" type=\"").append(type).append("\"/>");
    	loc.append("</Verify>");

    	return callFlexMethod("getForSelenium", loc.toString());
    }

    /**
     * Resets the bridge input and installs an onClick handler on it. That handler calls the named
     * Flash method with the locator and an empty second argument, then stores either the result or
     * the error text in the input's value. A synthetic click then runs the handler, and the value
     * is read back in the same eval. The locator's escaping unwinds once per literal: a'b becomes
     * a\\\'b in the script, a\'b in the handler source, and a'b at the call.
     */
    public String callFlexMethod(String flexMethod, String flexLocator){
        // The locator sits inside a quoted literal of the handler, which is itself inside a quoted literal.
        String quotedLocator = flexLocator.replace("\\", "\\\\\\\\").replace("'", "\\\\\\'");
 
        // Setting 'novalue' first means the value read afterwards comes from this call and not
        // from an earlier one.
        selenium.getEval(""+
          "window.document.getElementById('selenium_bridge').value = 'novalue';" +
          "window.document.getElementById('selenium_bridge').setAttribute('onClick', 'try { this.value = window.document.getElementById(\\'"+flashObjectId+"\\')[\\'"+flexMethod+"\\'](\\'"+quotedLocator+"\\', \\'\\'); } catch (e) { this.value = \\'SeleniumBridgeException: \\' + e; }" +
          "');");

        // Call the JavaScript event handler to execute the FlexBridge code written above
        String result = selenium.getEval("var e = window.document.createEvent('HTMLEvents'); e.initEvent('click', true, true); window.document.getElementById('selenium_bridge').dispatchEvent(e); window.document.getElementById('selenium_bridge').value");
        // Errors caught inside the handler come back with this prefix and are raised in Java with
        // that text.
        if (result.startsWith("SeleniumBridgeException:")) {
          throw new WebmetricsScriptException(result);
        }

        return result;
    }
}
