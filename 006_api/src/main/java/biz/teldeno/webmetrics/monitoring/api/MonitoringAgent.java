/*
 * Mirrors one monitoring agent's health and state into a SimpleDB item, using the attributes
 * "health" and "state". The Item constructor loads both from the store. The id constructor instead
 * starts with a random health and STARTING without reading. saveItem writes the fields out and
 * refreshItem reads them back.
 */
package biz.teldeno.webmetrics.monitoring.api;

import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.Item;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.SDBException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Represents a monitoring agent
 */
public class MonitoringAgent {
    private String id;
    private int health;
    private MonitoringAgentState state;
    private Item item;


    /**
     * The load's SDBException propagates. Fields whose attributes are absent keep their defaults,
     * so state stays null.
     */
    public MonitoringAgent(Item item) throws SDBException {
        this.item = item;
        this.id = item.getIdentifier();
        refreshItem();
    }

    public MonitoringAgent(String id, Domain domain) {
        try {
            // On failure the exception is printed and not rethrown.
            item = domain.getItem(id);
        } catch (SDBException e) {
            e.printStackTrace();
        }
        this.id = id;
        // nextInt(100) yields 0 to 99.
        this.health = (new Random()).nextInt(100);
        this.state = MonitoringAgentState.STARTING;
    }

    public void saveItem() throws SDBException {
        List<ItemAttribute> attrs = new ArrayList<ItemAttribute>();
        attrs.add(new ItemAttribute("health", String.valueOf(health), true));
        // state must be non-null here, since toString is called on it.
        attrs.add(new ItemAttribute("state", state.toString(), true));
        item.putAttributes(attrs);
    }

    public void refreshItem() throws SDBException {
        List<ItemAttribute> attrs = item.getAttributes();
        for (ItemAttribute attr : attrs) {
            if (attr.getName().equals("health")) {
                // parseInt throws NumberFormatException for a non-integer value, and unknown names
                // are skipped.
                health = Integer.parseInt(attr.getValue());
            } else if (attr.getName().equals("state")) {
                state = MonitoringAgentState.valueOf(attr.getValue());
            }
        }
    }

    public String getId() {
        return id;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public MonitoringAgentState getState() {
        return state;
    }

    public void setState(MonitoringAgentState state) {
        this.state = state;
    }
}
