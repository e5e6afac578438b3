package biz.teldeno.webmetrics.agent.api.seleneses;

import com.thoughtworks.selenium.webdriven.ElementFinder;
import com.thoughtworks.selenium.webdriven.SeleneseCommand;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Selenese command that drags the element found by the first locator and drops it on the element
 * found by the second.
 */
public class DragAndDropToObject extends SeleneseCommand<Void> {
	private final ElementFinder finder;

	public DragAndDropToObject(ElementFinder finder) {
		this.finder = finder;
	}

	@Override
	protected Void handleSeleneseCommand(WebDriver driver, String locatorOfObjectToBeDragged,
			String locatorOfDragDestinationObject) {
		// Both elements are looked up before the drag begins.
		WebElement source = finder.findElement(driver, locatorOfObjectToBeDragged);
		WebElement target = finder.findElement(driver, locatorOfDragDestinationObject);
		new Actions(driver).dragAndDrop(source, target).build().perform();
		// The command has no result, so null is its only return value.
		return null;
	}
}
