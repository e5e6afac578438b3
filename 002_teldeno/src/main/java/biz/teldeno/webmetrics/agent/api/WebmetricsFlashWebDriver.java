/*
 * Calls functions of a Flash object through a WebDriver session: the constructor finds the element
 * by id and sets the JavaScript prefix, and call runs jsForFunction's script.
 */
package biz.teldeno.webmetrics.agent.api;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WebmetricsFlashWebDriver extends SeleniumFlash {

	private WebDriver driver;
	
	public WebmetricsFlashWebDriver(WebDriver driver, String flashObjectId) {
		this.driver = driver;
		this.flashObjectId = flashObjectId;
		
		WebElement swf = driver.findElement(By.id(flashObjectId));
		
		if(swf == null) {
			throw new RuntimeException("Flash object not found with ID " + flashObjectId);
		}
		
		flashJSStringPrefix = getPrefix(flashObjectId);
	}

	@Override
	public String call(String functionName,  String...args) {
		return eval(jsForFunction(functionName, args));
	}
	
	/**
	 * The driver must also implement JavascriptExecutor or this cast fails; a null result stays
	 * null, and anything else is returned via toString.
	 */
	private String eval(String js) {
		
		JavascriptExecutor javascriptExecutor = (JavascriptExecutor)driver;
		Object result = javascriptExecutor.executeScript(js);
		
		return (result != null) ? result.toString() : null;
	}
	
}
