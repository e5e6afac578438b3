/*
 * Fixed set of job kinds, each mapped to the string code used as job_type in the JSON; Jackson
 * writes each constant as that code through code().
 */
package biz.teldeno.webmetrics.runner.api;

import org.codehaus.jackson.annotate.JsonValue;

public enum JobType {
	validation("validation"),
	monitor("monitor"),
	wm("wm"),
	traceroute("traceroute"),
	instanttest("instanttest"),
	dnsmonitor("dnsmonitor"),
	nm_ping("nm_ping"),
	nm_pop("nm_pop"),
	nm_port("nm_port"),
	nm_smtp("nm_smtp"),
	nm_ftp("nm_ftp"),
	;
	
	private String code;
	
	private JobType(String code) {
		this.code = code;
	}
	
	@JsonValue
	public String code() {
		return code;
	}
}
