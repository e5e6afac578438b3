/*
 * Records one entry in a TestScript's version history: the version id, who modified it and when,
 * the browsers and queues it was validated with, a validated flag, and step labels. Every list
 * starts null and is created by the first matching add call, so getters may return null until
 * then. TestScript.findVersionInfo and getVersion match entries on versionId.
 */
package biz.teldeno.webmetrics.testscripts;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class TestScriptVersionInfo {
	private String versionId;
	private String modifiedByUsername;
	private Date lastModified;
	private List<String> validationBrowsers;
	private List<String> validationQueues;
	private boolean validated;

	// This attribute contains the mapping between script index and 
	// step label.
	private List<StepLabel> stepLabels;
	
	/**
	 * The accessor names are singular while the fields are plural, so the bean property names are
	 * "validationBrowser" and "validationQueue".
	 */
	public List<String> getValidationBrowser() {
		return validationBrowsers;
	}

	public void setValidationBrowser(List<String> validationBrowser) {
		this.validationBrowsers = validationBrowser;
	}

	public List<String> getValidationQueue() {
		return validationQueues;
	}

	public void setValidationQueue( List<String> validationQueues ) {
		this.validationQueues = validationQueues;
	}

	public TestScriptVersionInfo() {
	}
	
	/**
	 * Leaves all lists null and validated false.
	 */
	public TestScriptVersionInfo(String versionId, String modifiedByUsername,
			Date lastModified) {
		super();
		this.versionId = versionId;
		this.modifiedByUsername = modifiedByUsername;
		this.lastModified = lastModified;
	}
	
	/**
	 * Appends in call order without checking for an existing label with the same number.
	 */
	public void addStepLabel(int num, String name) {
		if(stepLabels == null) {
			stepLabels = new ArrayList<StepLabel>();
		}
		stepLabels.add(new StepLabel(num, name));
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getModifiedByUsername() {
		return modifiedByUsername;
	}

	public void setModifiedByUsername(String modifiedByUsername) {
		this.modifiedByUsername = modifiedByUsername;
	}

	/**
	 * The date travels through the same ISO 8601 deserializer and formatter pair used by
	 * TestScript.
	 */
	@JsonDeserialize(using=ISO8601DateDeserializer.class)
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	@JsonSerialize(using=ISO8601DateFormatter.class)
	public Date getLastModified() {
		return lastModified;
	}

	public List<StepLabel> getStepLabels() {
		return stepLabels;
	}

	public void setStepLabels(List<StepLabel> stepLabels) {
		this.stepLabels = stepLabels;
	}
	
	/**
	 * Creates the list on first use; adding the same queue twice stores it twice, and
	 * addValidationBrowser below behaves the same way.
	 */
	public void addValidationQueue(String validationQueue) {
		if(validationQueues == null) {
			validationQueues = new ArrayList<String>();
		}
		validationQueues.add(validationQueue);
	}

	public void addValidationBrowser(String validationBrowser) {
		if(validationBrowsers == null) {
			validationBrowsers = new ArrayList<String>();
		}
		validationBrowsers.add(validationBrowser);
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

}
