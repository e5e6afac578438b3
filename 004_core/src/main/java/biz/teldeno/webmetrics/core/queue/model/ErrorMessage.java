/*
 * Plain bean carrying the error details of one sample of a monitor: monitor and sample ids,
 * network type, host, an integer status and a name server, each with an unchecked getter and
 * setter. When unset, status reads 0 and the strings read null.
 */
package biz.teldeno.webmetrics.core.queue.model;

public class ErrorMessage {
	private String monitorId;
	private String sampleId;
	private String networkType;
	private String host;
	private int status;
	/**
	 * The accessor names keep the underscore, so bean-based mapping sees this property as
	 * name_server.
	 */
	private String name_server;

	public String getName_server() {
		return name_server;
	}

	public void setName_server(String name_server) {
		this.name_server = name_server;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getSampleId() {
		return sampleId;
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

}
