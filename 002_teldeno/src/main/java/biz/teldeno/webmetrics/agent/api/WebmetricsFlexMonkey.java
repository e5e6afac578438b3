package biz.teldeno.webmetrics.agent.api;

/**
 * This class lets you call various FlexMonkey methods from within JavaScript. It works by creating a DOM "Event Bridge":
 * 
 * <input type="hidden" id="selenium_bridge" 
 *     onClick="
 *         try {
 *             this.value = window.document.getElementById(swfObjectId)[method](locator, '');
 *         } catch (e) {
 *             this.value = 'SeleniumBridgeException: ' + e;
 *         }
 *    " 
 * />
 */
public class WebmetricsFlexMonkey {

    private WebmetricsSelenium selenium;
    private String flashObjectId;

    /**
	 * Create a module which links to your SWF using the FlexMonkey Bridge.
	 * 
	 * @param selenium Your Selenium module
	 * @param timeout How long to wait for your SWF to get ready (specified in milliseconds)
	 * @param id The ID of your SWF's <object/> or <embed/> tag
	 */
	public WebmetricsFlexMonkey(WebmetricsSelenium selenium, long timeout, String id) {
    	this.selenium = selenium;
    	this.flashObjectId = id;
    	
    	// Waits for the tag first. The timeout below only bounds the wait for playFromSelenium to
    	// show up.
    	selenium.waitForElementPresent(flashObjectId);
    	
    	long start = System.currentTimeMillis();
    	
    	do
		{
	        // make sure that FlexMonkey has been initialized
	        String val = selenium.getEval("window.document.getElementById('" + flashObjectId + "').playFromSelenium");
	        // The eval result comes back as a string, so an undefined member can appear as the
	        // text "null".
	        if (val != null && !"null".equals(val))
	        {
	        	// Now we have our SWF loaded. Let's create the event bridge:
	        	selenium.getEval(""
                   + "var i = window.document.createElement('input'); "
                   + "i.id = 'selenium_bridge'; "
                   + "i.type = 'hidden'; "
                   + "window.document.body.appendChild(i); "
                   + "i.value = 'novalue';"
	        	);
	        	
	        	// The bridge has been created
	        	return;
	        }
	        
	        // we're still waiting for the initialization. Let's wait for a bit before trying again
	        try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // This clears the interrupt flag, and polling goes on until the timeout.
                Thread.interrupted();
            }
    	} while (System.currentTimeMillis() - start <= timeout);
    	
    	throw new RuntimeException("Timed out waiting for FlexMonkey");
    }
    
    public void input(String id, String value) {
		playFromSelenium("Input", id, value);
	}
	public void changeFocus(String id) {
		playFromSelenium("ChangeFocus", id);
	}
	public void open(String id) {
		playFromSelenium("Open", id);
	}
	public void change(String id, String value) {
		playFromSelenium("Change", id, value);
	}
	public void click(String id) {
		playFromSelenium("Click", id);
	}
	public void select(String id, String label) {
		playFromSelenium("Select", id, label);
	}
	public void selectText(String id, int start, int end) {
		playFromSelenium("SelectText", id, start, end);
	}
	public void verifyProperty(String id, String attribute, String expectedValue) {
		if (!verifyFromSelenium(id, attribute, expectedValue, "property")) {
			throw new WebmetricsScriptException("Verification failed, verifyProperty('" + id + "', '" + attribute + "', '" + expectedValue + "') is false.");
		}
	}
	public String getProperty(String id, String attribute) {
		return getForSelenium(id, attribute, "property");
	}
	

	public void playFromSelenium(String command, String id, Object...args) {
		
		StringBuilder loc = new StringBuilder();
		// Ids and args are put into the XML unescaped, so a quote inside a value breaks the
		// markup.
		loc.append("<UIEvent command=\"").append(command).append("\" value=\"").append(id).append("\" prop=\"automationName\">");
		for (Object arg : args) {
			loc.append("<arg value=\"").append(arg).append("\"/>");
		}
		loc.append("</UIEvent>");
		
		callFlexMethod("playFromSelenium", loc.toString());
	}
	
	public boolean verifyFromSelenium(String id, String attribute, String expectedValue, String type) {
		StringBuilder loc = new StringBuilder();
		loc.append("<Verify value=\"").append(id).append("\" prop=\"automationName\">");
		loc.append("<Attribute name=\"").append(attribute).append("\" expectedValue=\"").append(expectedValue).append("\" type=\"").append(type).append("\"/>");
		loc.append("</Verify>");
		String result = callFlexMethod("verifyFromSelenium", loc.toString());
		// Throws NullPointerException if the bridge returns null.
		return result.equals("true");
	}
	
	public String getForSelenium(String id, String attribute, String type) {
		StringBuilder loc = new StringBuilder();
		loc.append("<Verify value=\"").append(id).append("\" prop=\"automationName\">");
		loc.append("<Attribute name=\"").append(attribute).append("\" type=\"").append(type).append("\"/>");
		loc.append("</Verify>");
		return callFlexMethod("getForSelenium", loc.toString());
	}
	
	/**
	 * The locator sits inside a single-quoted JS string within an onClick attribute, so backslashes
	 * and single quotes in it are escaped for both string levels. Example: an id of O'Neil.
	 */
	public String callFlexMethod(String method, String locator) {
		// call the method
		selenium.getEval(""
		    + "window.document.getElementById('selenium_bridge').value = 'novalue';"
			+ "window.document.getElementById('selenium_bridge').setAttribute('onClick', '"
                + "try { this.value = window.document.getElementById(\\'" + flashObjectId + "\\')[\\'" + method + "\\'](\\'" + locator.replace("\\", "\\\\\\\\").replace("'", "\\\\\\'") + "\\', \\'\\'); } "
                + "catch (e) { this.value = \\'SeleniumBridgeException: \\' + e; }"
            + "');"
		);
		
		// cause the click
		String result = selenium.getEval(""
            + "var e = window.document.createEvent('HTMLEvents'); "
            + "e.initEvent('click', true, true); "
		    + "window.document.getElementById('selenium_bridge').dispatchEvent(e); "
		    + "window.document.getElementById('selenium_bridge').value"
		);
		
		// see what we got
		if (result.startsWith("SeleniumBridgeException:")) {
			throw new WebmetricsScriptException(result);
		}
		return result;
	}    

}
