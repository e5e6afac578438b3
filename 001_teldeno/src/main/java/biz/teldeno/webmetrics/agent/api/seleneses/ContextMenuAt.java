/*
 * Implements a Selenese command that right-clicks at a point given relative to a located element,
 * reading the offset from the value as "x,y".
 */
package biz.teldeno.webmetrics.agent.api.seleneses;

import com.thoughtworks.selenium.webdriven.ElementFinder;
import com.thoughtworks.selenium.webdriven.SeleneseCommand;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class ContextMenuAt extends SeleneseCommand<Void> {
    private final ElementFinder finder;
 
    public ContextMenuAt(ElementFinder finder) {
        this.finder = finder;
    }
 
    @Override
    protected Void handleSeleneseCommand(WebDriver driver, String locator, String value) {
        WebElement sourceElement = finder.findElement(driver, locator);
        // The value must hold two comma-separated integers, e.g. "10,5" gives xOffset 10 and
        // yOffset 5; a missing second part throws ArrayIndexOutOfBoundsException, and spaces or
        // non-numbers throw NumberFormatException.
        String[] parts = value.split(",");
        int xOffset = Integer.parseInt(parts[0]);
        int yOffset = Integer.parseInt(parts[1]);
 
        // contextClick() takes no element here, so the click happens wherever moveToElement left
        // the pointer.
        new Actions(driver).moveToElement(sourceElement, xOffset, yOffset).contextClick().build().perform();
        return null;
    }
}
