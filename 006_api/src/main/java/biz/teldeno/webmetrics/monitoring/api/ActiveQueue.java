/*
 * Holds one queue's settings (location, browser, spillover queue name, redirect flag) and copies
 * them to and from a SimpleDB item keyed by the queue name. update reads them from an attribute
 * list, and save writes them back through the attribute builder. Both replace a null spillover
 * name with NO_QUEUE. The message count is transient and neither method reads or writes it.
 */
package biz.teldeno.webmetrics.monitoring.api;

import biz.teldeno.webmetrics.core.util.SDBUtils;
import biz.teldeno.webmetrics.runner.api.AgentBrowser;
import biz.teldeno.webmetrics.runner.api.AgentLocation;

import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.SDBException;

import java.util.List;

/**
 * Represents an active queue.
 */
public class ActiveQueue {
    private String queueName;
    private AgentLocation location;
    private AgentBrowser browser;
    /**
     * Neither update nor save touches this, so it holds only what the setter last stored.
     */
    private transient int approximateNumberOfMessages;
    private String spilloverQueueName = null;
    private boolean redirect = false;

    /**
     * Sentinel stored in place of a null spillover name, so the spillover attribute always has a
     * value.
     */
    public static final String NO_QUEUE = "__NONE__";

    public ActiveQueue() {
    }

    /**
     * The name must be set here because it is not read from the attributes; save later uses it as
     * the item key.
     */
    public ActiveQueue(String queueName, List<ItemAttribute> attrs) {
        this.queueName = queueName;
        update(attrs);
    }

    /**
     * Unknown attribute names are ignored; an empty browser value, which save writes for no browser,
     * means none, and any other browser value that names no enum constant makes valueOf throw.
     */
    public void update(List<ItemAttribute> attrs) {
        for (ItemAttribute attr : attrs) {
            String name = attr.getName();
            String value = attr.getValue();
            if ("location".equals(name)) {
                // valueOf throws IllegalArgumentException for a value that is not a constant name.
                setLocation(AgentLocation.valueOf(value));
            } else if ("browser".equals(name)) {
                setBrowser("".equals(value) ? null : AgentBrowser.valueOf(value));
            } else if ("spillover".equals(name)) {
                setSpilloverQueueName(value);
            } else if ("redirect".equals(name)) {
                // Only the exact string "t" gives true; any other value, including "true", gives
                // false.
                setRedirect("t".equals(value));
            }
        }
        // This runs after the loop, so a list with no spillover attribute ends as NO_QUEUE on a
        // fresh object. On a repeat call, a name set earlier is kept.
        if (spilloverQueueName == null) {
            spilloverQueueName = NO_QUEUE;
        }
    }

    /**
     * SDBException from getItem or the store propagates to the caller.
     */
    public void save(Domain domain) throws SDBException {
        if (spilloverQueueName == null) {
            spilloverQueueName = NO_QUEUE;
        }
        // A null location is written as an empty string, and the browser enum is passed to the
        // builder as is.
        SDBUtils.newAttributeBuilder().
                addAttribute("location", location != null ? location.toString() : "").
                addAttribute("browser", browser).
                addAttribute("spillover", spilloverQueueName).
                addAttribute("redirect", redirect).
                store(domain.getItem(queueName));
    }

    public AgentLocation getLocation() {
        return location;
    }

    public void setLocation(AgentLocation location) {
        this.location = location;
    }

    public AgentBrowser getBrowser() {
        return browser;
    }

    public void setBrowser(AgentBrowser browser) {
        this.browser = browser;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getApproximateNumberOfMessages() {
        return approximateNumberOfMessages;
    }

    public void setApproximateNumberOfMessages(int approximateNumberOfMessages) {
        this.approximateNumberOfMessages = approximateNumberOfMessages;
    }

    public String getSpilloverQueueName() {
        return spilloverQueueName;
    }

    public void setSpilloverQueueName(String Queue) {
        this.spilloverQueueName = Queue;
    }

    public boolean isRedirect() {
        return redirect;
    }

    /**
     * Returns the same field as isRedirect.
     */
    public boolean getRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }
}
