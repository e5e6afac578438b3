/*
 * Calls functions of a Flash object through a Selenium session: the constructor checks that the
 * element exists and sets the JavaScript prefix, and call evaluates the script from jsForFunction.
 */
package biz.teldeno.webmetrics.agent.api;

public class WebmetricsFlashSelenium extends SeleniumFlash {
	
    private WebmetricsSelenium selenium;
    
	public WebmetricsFlashSelenium(WebmetricsSelenium selenium, String flashObjectId) {
		this.selenium = selenium;
		this.flashObjectId = flashObjectId;
		
		if(selenium.isElementPresent(flashObjectId) == false) {
			throw new RuntimeException("Flash object not found with ID " + flashObjectId);
		}
		
		flashJSStringPrefix = getPrefix(flashObjectId);
	}

	@Override
	public String call(String functionName,  String...args)
	{
	    // Returns the string that getEval gives for the built script.
	    return selenium.getEval(jsForFunction(functionName, args));
	}	
	
}
