package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.Dns;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one DNS lookup a script made: the host asked for, the answer records, whether the
 * answer was authoritative, the whole response as text and how long the query took (ms).
 */
public class DnsLookupResponse implements Dns.DnsLookupResponse {

	private String hostname;
	private boolean authoritative;
	private String details;
	private long queryTime;
	private List<DnsRecord> records = new ArrayList<DnsRecord>();

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	@Override
	public boolean isAuthoritative() {
		return authoritative;
	}

	public void setAuthoritative(boolean authoritative) {
		this.authoritative = authoritative;
	}

	@Override
	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public long getQueryTime() {
		return queryTime;
	}

	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	/**
	 * The live list, which the lookup fills.
	 */
	public List<DnsRecord> getListRecords() {
		return records;
	}

	public void setRecords(List<DnsRecord> records) {
		// Replaces the list; a list taken earlier from getListRecords is no longer the one
		// reported.
		this.records = records;
	}

	@Override
	public Dns.DnsRecord[] getRecords() {
		// A new array on each call; changing it does not change the records.
		return records.toArray(new Dns.DnsRecord[records.size()]);
	}
}
