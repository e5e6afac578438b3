/*
 * Implements a Selenese command that looks up the element named by the locator through the shared
 * ElementFinder and right-clicks it with a WebDriver Actions chain; the value argument is ignored.
 */
package biz.teldeno.webmetrics.agent.api.seleneses;

import com.thoughtworks.selenium.webdriven.ElementFinder;
import com.thoughtworks.selenium.webdriven.SeleneseCommand;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class ContextMenu extends SeleneseCommand<Void> {
	private final ElementFinder finder;

	public ContextMenu(ElementFinder finder) {
		this.finder = finder;
	}

	@Override
	protected Void handleSeleneseCommand(WebDriver driver, String locator,
			String value) {
		WebElement sourceElement = finder.findElement(driver, locator);
		// With an element argument, contextClick moves the pointer onto that element before
		// clicking, so no separate move step is needed.
		new Actions(driver).contextClick(sourceElement).build().perform();
		return null;
	}
}
