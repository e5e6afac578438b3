package biz.teldeno.webmetrics.monitoring.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.runner.api.AgentBrowser;
import biz.teldeno.webmetrics.runner.api.AgentLocation;

import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.Item;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.SDBException;
import com.xerox.amazonws.sdb.SDBResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActiveQueueTest
{
    /** an item that keeps what is put instead of sending it to SimpleDB */
    static class KeptItem extends Item
    {
        final List<ItemAttribute> stored = new ArrayList<ItemAttribute>();

        KeptItem(String name) throws SDBException
        {
            // putAttributes is overridden, so no request goes to this host.
            super(name, "queues", "key", "secret", false, 80, "127.0.0.1");
        }

        @Override
        public SDBResult putAttributes(List<ItemAttribute> attributes)
        {
            stored.addAll(attributes);
            return null;
        }
    }

    static class KeptDomain extends Domain
    {
        KeptItem item;

        KeptDomain() throws SDBException
        {
            super("queues", "key", "secret", false, "127.0.0.1", 80);
        }

        @Override
        public Item getItem(String name) throws SDBException
        {
            // Each getItem makes a fresh item, so after a second save the stored list holds only
            // that save's attributes.
            item = new KeptItem(name);
            return item;
        }
    }

    @Test
    public void savedAttributesReadBackIntoTheSameQueue() throws Exception
    {
        ActiveQueue queue = new ActiveQueue();
        queue.setQueueName("q1");
        queue.setLocation(AgentLocation.DUBLIN);
        queue.setBrowser(AgentBrowser.CHROME);
        queue.setRedirect(true);
        KeptDomain domain = new KeptDomain();
        queue.save(domain);

        // Every attribute must be marked replace, so that a later save overwrites SimpleDB values
        // instead of adding to them.
        for (ItemAttribute attribute : domain.item.stored) {
            assertTrue(attribute.isReplace());
        }
        ActiveQueue read = new ActiveQueue("q1", domain.item.stored);
        assertEquals(AgentLocation.DUBLIN, read.getLocation());
        assertEquals(AgentBrowser.CHROME, read.getBrowser());
        // No spillover queue was set, and that reads back as NO_QUEUE.
        assertEquals(ActiveQueue.NO_QUEUE, read.getSpilloverQueueName());
        assertTrue(read.isRedirect());

        queue.setRedirect(false);
        // This save goes into a new item, so only the redirect=false attributes are read back.
        queue.save(domain);
        assertFalse(new ActiveQueue("q1", domain.item.stored).isRedirect());
    }

    @Test
    public void aQueueSavedWithNoLocationOrBrowserReadsBack() throws Exception
    {
        ActiveQueue queue = new ActiveQueue();
        queue.setQueueName("q2");
        KeptDomain domain = new KeptDomain();
        queue.save(domain);
        // A missing browser reads back as null, not as an error.
        assertEquals(null, new ActiveQueue("q2", domain.item.stored).getBrowser());
    }
}
