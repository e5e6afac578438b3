package biz.teldeno.webmetrics.core.queue.model;

import java.util.Date;

import org.codehaus.jackson.node.ObjectNode;

/**
 * One audit trail record as sent on the audit trail queue; property names keep their underscore
 * form in the JSON.
 */
public class AuditTrailMessage {
	/**
	 * The fields and accessors keep their underscores, so a bean mapper derives property names
	 * such as app_name and account_id.
	 */
	private String app_name;
	private String client;
	private String account_id;
	private String username;
	private String action;
	private String resource_type;
	private String resource_id;
	private String resource_name;
	private String description;
	private Date timestamp;
	/**
	 * Old and new states are free-form JSON objects, and either may be left null.
	 */
	private ObjectNode old_value;
	private ObjectNode new_value;

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getAccount_id() {
		return account_id;
	}

	public void setAccount_id(String account_id) {
		this.account_id = account_id;
	}

	/**
	 * With a lower-case letter after get, the bean property name is still username.
	 */
	public String getusername() {
		return username;
	}

	public void setusername(String username) {
		this.username = username;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getResource_type() {
		return resource_type;
	}

	public void setResource_type(String resource_type) {
		this.resource_type = resource_type;
	}

	public String getResource_id() {
		return resource_id;
	}

	public void setResource_id(String resource_id) {
		this.resource_id = resource_id;
	}

	public String getResource_name() {
		return resource_name;
	}

	public void setResource_name(String resource_name) {
		this.resource_name = resource_name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public ObjectNode getOld_value() {
		return old_value;
	}

	public void setOld_value(ObjectNode old_value) {
		this.old_value = old_value;
	}

	public ObjectNode getNew_value() {
		return new_value;
	}

	public void setNew_value(ObjectNode new_value) {
		this.new_value = new_value;
	}
}
