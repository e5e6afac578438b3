package biz.teldeno.webmetrics.core.util;

import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.Item;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.ListDomainsResult;
import com.xerox.amazonws.sdb.SDBException;
import com.xerox.amazonws.sdb.SimpleDB;

import java.util.ArrayList;
import java.util.List;

/**
 * SimpleDB helpers: the service connection, domain lookup and attribute writes.
 */
public class SDBUtils {

    public static SimpleDB getSDBService(String awsAccessKey, String awsSecretKey) {
        return AWSUtils.configure(new SimpleDB(awsAccessKey, awsSecretKey));
    }

    /**
     * Walks every page of the domain list and creates the domain only when no page holds it.
     */
    public static Domain getOrCreateDomain(SimpleDB sdb, String domainName) throws SDBException {
        // A null token asks for the first page. The loop ends when the result carries no next
        // token.
        String nextToken = null;
        do {
            ListDomainsResult result = sdb.listDomains(nextToken);
            for (Domain domain : result.getDomainList()) {
                // Exact, case-sensitive match on the domain name.
                if (domain.getName().equals(domainName)) {
                    return domain;
                }
            }
            nextToken = result.getNextToken();
        } while (nextToken != null);

        return sdb.createDomain(domainName);
    }

    public static AttributeBuilder newAttributeBuilder() {
        return new AttributeBuilder();
    }

    /**
     * Collects attributes for one item; store writes them all, each replacing the stored value.
     */
    public static class AttributeBuilder {
        /**
         * Attributes accumulate across calls and store does not clear them, so a second store
         * writes the same list again.
         */
        private List<ItemAttribute> attributes = new ArrayList<ItemAttribute>();

        /**
         * Any argument typed String lands here, so a null String is passed on as null. Only the
         * Object overload turns null into an empty string.
         */
        public AttributeBuilder addAttribute(String name, String value) {
            attributes.add(new ItemAttribute(name, value, true));
            return this;
        }

        /**
         * Stores the value's string form; a null value is stored as an empty string.
         */
        public AttributeBuilder addAttribute(String name, Object value) {
            return addAttribute(name, value != null ? value.toString() : "");
        }

        /**
         * Booleans are stored as "t" or "f".
         */
        public AttributeBuilder addAttribute(String name, boolean value) {
            // Readers must compare against "t" and "f", not "true" or "false".
            return addAttribute(name, value ? "t" : "f");
        }

        /**
         * Every collected attribute goes to the item in one putAttributes call.
         */
        public void store(Item item) throws SDBException {
            item.putAttributes(attributes);
        }
    }
}
