package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.Dns;

/**
 * One answer record of a DNS lookup: its data (an address, a name server, ...), the whole record
 * as text, and its time to live in seconds.
 */
public class DnsRecord implements Dns.DnsRecord {

	private String name;
	private String details;
	private long ttl;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public long getTTL() {
		return ttl;
	}

	public void setTTL(long ttl) {
		this.ttl = ttl;
	}
}
