/*
 * Builds an audit-trail message about an event on a resource: who acted, through which app and
 * client, when, and which fields changed. Callers get a builder from create(), chain with* calls
 * that each return the same builder, then call build(). The withOldNew overloads write a changed
 * field into two parallel JSON objects, one holding old values and one new, and skip fields whose
 * value did not change. clone() forks a builder so a shared base can yield several messages.
 */
package biz.teldeno.webmetrics.core.queue.model;

import biz.teldeno.webmetrics.core.queue.AuditTrailEvent;
import biz.teldeno.webmetrics.core.security.Identity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class AuditTrailMessageBuilder {
    /**
     * Only used to create the empty old and new object nodes.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private AuditTrailEvent event;
    private String resourceType;
    private String resourceId;
    private String resourceName;

    /**
     * oldNode and newNode always receive the same keys together, which lets build() use oldNode's
     * size to decide whether either is attached.
     */
    private ObjectNode oldNode = mapper.createObjectNode();
    private ObjectNode newNode = mapper.createObjectNode();

    private String appName;
    private String client;

    private String description;
    private Date date;

    private String accountId;
    private String username;

    private AuditTrailMessageBuilder() {
    }

    public static AuditTrailMessageBuilder create() {
        return new AuditTrailMessageBuilder();
    }

    public AuditTrailMessageBuilder withAppName(String appName) {
        this.appName = appName;
        return this;
    }


    public AuditTrailMessageBuilder withClient(String client) {
        this.client = client;
        return this;
    }


    public AuditTrailMessageBuilder withDescription(String description) {
        this.description = description;
        return this;
    }


    public AuditTrailMessageBuilder withDate(Date date) {
        this.date = date;
        return this;
    }

    public AuditTrailMessageBuilder withAction(AuditTrailEvent event) {
        this.event = event;
        return this;
    }

    public AuditTrailMessageBuilder withIdentity(Identity identity) {
        // A null identity throws NullPointerException here instead of quietly leaving account and
        // username unset.
        Objects.requireNonNull(identity);
        withAccountId(identity.getAccountId())
            .withUsername(identity.getUsername());
        return this;
    }

    public AuditTrailMessageBuilder withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public AuditTrailMessageBuilder withUsername(String username) {
        this.username = username;
        return this;
    }

    public AuditTrailMessageBuilder withResource(String type, String id, String name) {
        return withResourceType(type).
            withResourceId(id).
            withResourceName(name);
    }

    public AuditTrailMessageBuilder withResourceName(String resourceName) {
        this.resourceName = resourceName;
        return this;
    }

    public AuditTrailMessageBuilder withResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public AuditTrailMessageBuilder withResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }


    public AuditTrailMessageBuilder withOldNew(String field, String oldVal, String newVal) {
        // Skipped when both values are blank (null, empty or whitespace only) or exactly equal;
        // old null and new "" count as no change, but "a" and "a " are recorded.
        if ((StringUtils.isBlank(oldVal) && StringUtils.isBlank(newVal)) || StringUtils.equals(oldVal, newVal)) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);

        return this;
    }

    public <T> AuditTrailMessageBuilder withOldNew(String field, List<T> oldVal, List<T> newVal) {
        // Lists are compared as bags, ignoring order but counting repeats: [1,2] against [2,1] is
        // skipped, [1,1,2] against [1,2,2] is recorded. A null list and an empty list both count
        // as empty.
        if ((CollectionUtils.isEmpty(oldVal) && CollectionUtils.isEmpty(newVal))
                || (oldVal != null && newVal != null && CollectionUtils.isEqualCollection(oldVal, newVal))) {
            return this;
        }

        // The lists are stored as POJO values and serialized only when the message itself is
        // written.
        oldNode.putPOJO(field, oldVal);
        newNode.putPOJO(field, newVal);

        return this;
    }

    public AuditTrailMessageBuilder withOldNew(String field, int oldVal, int newVal) {
        if (oldVal == newVal) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);
        return this;
    }

    public AuditTrailMessageBuilder withOldNew(String field, java.math.BigDecimal oldVal, java.math.BigDecimal newVal) {
        // BigDecimal.equals also compares scale, so 1.0 against 1.00 is recorded as a change.
        if ((oldVal == null && newVal == null) || (oldVal != null && newVal != null && oldVal.equals(newVal))) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);
        return this;
    }

    public AuditTrailMessageBuilder withOldNew(String field, boolean oldVal, boolean newVal) {
        if (oldVal == newVal) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);
        return this;
    }

    public AuditTrailMessageBuilder withOldNew(String field, long oldVal, long newVal) {
        if (oldVal == newVal) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);
        return this;
    }

    public AuditTrailMessageBuilder withOldNew(String field, double oldVal, double newVal) {
        // With ==, 0.0 against -0.0 is skipped as equal, while NaN against NaN is recorded because
        // NaN never equals itself.
        if (oldVal == newVal) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);
        return this;
    }

    public AuditTrailMessageBuilder withOldNew(String field, JsonNode oldVal, JsonNode newVal) {
        // JsonNode equality compares whole trees by content, so two separately built but identical
        // nodes are skipped.
        if ((oldVal == null && newVal == null) || (oldVal != null && newVal != null && oldVal.equals(newVal))) {
            return this;
        }

        oldNode.put(field, oldVal);
        newNode.put(field, newVal);
        return this;
    }

    public AuditTrailMessage build() {
        AuditTrailMessage msg = new AuditTrailMessage();
        msg.setApp_name(appName);
        msg.setAccount_id(accountId);
        msg.setusername(username);
        msg.setClient(client);
        msg.setDescription(description);
        // Without an explicit date, the timestamp is taken at build time, so each build() call
        // gets its own time.
        if (date == null) {
            msg.setTimestamp(new Date());
        } else {
            msg.setTimestamp(date);
        }
        if (event != null) {
            msg.setAction(event.toString());
        }
        msg.setResource_id(resourceId);
        msg.setResource_name(resourceName);
        msg.setResource_type(resourceType);

        // Old and new values are attached only when at least one field was recorded; otherwise
        // both stay unset on the message.
        if (oldNode.size() != 0) {
            msg.setOld_value(oldNode);
            msg.setNew_value(newNode);
        }

        return msg;
    }

    @Override
    public Object clone() {
        // A fresh builder starts with empty change nodes, which the putAll calls below then fill.
        AuditTrailMessageBuilder builder = new AuditTrailMessageBuilder();
        builder.event = event;
        builder.accountId = accountId;
        builder.username = username;
        builder.resourceType = resourceType;
        builder.resourceId = resourceId;
        builder.resourceName = resourceName;
        // The clone gets its own copies of the change nodes, so each builder's changes stay its own.
        builder.oldNode.putAll(oldNode);
        builder.newNode.putAll(newNode);
        builder.appName = appName;
        builder.client = client;
        builder.description = description;
        builder.date = date;
        return builder;
    }
}
