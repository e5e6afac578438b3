/*
 * Runs the system ping command against an IP address and turns its output into a Result that holds
 * one time per packet, with -1 for a lost packet. run builds the command for the platform, starts
 * the process, and schedules a TimeoutDude on a shared scheduler; if the process is still active
 * when that task fires, abort destroys it. The parser for the platform then fills the result, and
 * postParseCheckResult adds an error when no packets were sent, all were lost, or the average
 * reached the timeout. The aborted, shutdown and process fields are shared between run and abort
 * under active's monitor, and an abort(true) that hits a running ping makes later runs return
 * null.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ping {
	
	public enum ErrorType {
		UnknownHost,
		Timeout,
		NoPacketsReceived,
		NoPacketsSent,
		Internal
	}
	
	/**
	 * Holds the host, the IP, the per-packet times in ms and an optional error. Packets sent is
	 * the list size, and packets lost is the number of -1 entries.
	 */
	public static class Result {
		private ErrorType errorType;
		private String errorMessage;
		private String host;
		private String ip;
		private List<Integer> pingTimes = new ArrayList<Integer>();
		
		public String getHost() {
			return host;
		}
		
		public void setHost(String host) {
			this.host = host;
		}

		public List<Integer> getPingTimes() {
			return pingTimes;
		}

		/**
		 * Requires a "response" object, and getJSONObject throws JSONException without one.
		 * Missing fields keep their current values, and times are appended after any already in
		 * the list.
		 */
		protected void init(JSONObject json) throws JSONException {
			JSONObject response = json.getJSONObject("response");
			if (response.has("host")) {
				host = response.getString("host");
			}
			if (response.has("ip")) {
				ip = response.getString("ip");
			}
			
			if (response.has("pingTimes")) {
				JSONArray pTime = response.getJSONArray("pingTimes");
				for(int i = 0; i < pTime.length(); i++) {
					pingTimes.add(pTime.getInt(i));
				}
			}
		}
		
		/**
		 * Each time is wrapped in its own object, so times 12 and -1 give
		 * [{"pingTimes":12},{"pingTimes":-1}]. A null host or ip is left out because org.json's
		 * put removes the key for a null value.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject response = new JSONObject();
			response.put("host", host);
			response.put("ip", ip);
			JSONArray pngTime = new JSONArray();
			for (Integer pTime : pingTimes) {
				JSONObject h = new JSONObject();
				h.put("pingTimes", pTime);
				pngTime.put(h);
			}
			response.put("pingTimes", pngTime);
			
			return response;
		}
		
		public void setError(ErrorType errorType, String errorMessage) {
			this.errorType = errorType;
			this.errorMessage = errorMessage;
		}

		public ErrorType getErrorType() {
			return errorType;
		}
		
		/**
		 * Joins messages with a newline, so "No packets sent" followed by the output gives "No
		 * packets sent\n" plus the output.
		 */
		public void appendErrorMessage(String errorMessage) {
			if (this.errorMessage == null) {
				this.errorMessage = errorMessage;
			} else {
				this.errorMessage += "\n" + errorMessage;
			}
		}
		
		public void addPingTime(Integer time) {
			pingTimes.add(time);
		}
		
		public int getPacketsSent() {
			return pingTimes.size();
		}
		
		public int getPacketsLost() {
			int packetsLost = 0;
			for (Integer i : pingTimes) {
				if (i == -1) {
					packetsLost++;
				}
			}
			return packetsLost;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		/**
		 * Negative entries are skipped and integer division truncates, so [10, -1, 15] gives 25 /
		 * 2 = 12. Returns -1 when no packet was answered.
		 */
		public int avgResponseTime() {
			int total = 0;
			int num = 0;
			for (Integer i : getPingTimes()) {
				if (i >= 0) {
					total += i;
					num++;
				}
			}
			if (num <= 0) {
				return -1;
			}
			return total / num; 
		}
	}
	
	private static final Log LOG = new Log(Ping.class);
	/**
	 * Static and single-threaded, so timeout tasks for every Ping instance share one thread and
	 * run one after another.
	 */
	private static ScheduledExecutorService executors = Executors.newSingleThreadScheduledExecutor();
	/**
	 * True only while a process is started and its output is being read. The object is also the
	 * monitor that guards aborted, shutdown and process.
	 */
	private final AtomicBoolean active = new AtomicBoolean(false);
	private boolean aborted = false;
	private boolean shutdown = false;
	private Process process = null;
	private TestContext testContext;
	
	public Ping(TestContext testContext) {
		this.testContext = testContext;
	}
	
	
	/**
	 * Parses BSD/macOS and Linux style ping output into result; INIT skips lines until the "PING "
	 * header, REPLY collects one time per reply or -1 per timeout, DONE reads the summary line. An
	 * unresolvable host stops parsing at once with UnknownHost and skips the post-parse checks.
	 */
	protected static void parseUnixPing(String output, Result result, long timeout) {
		PingParseState state = PingParseState.INIT;
		// A decimal time is truncated by intValue below, so "time=12.7 ms" records 12.
		Pattern replyRegex = Pattern.compile("^\\d+ bytes from [^:]+: icmp_seq=\\d+ ttl=\\d+ time=(\\d+(?:\\.\\d+)?) ms");
		// Linux (iputils) prints replies of 100 ms and more without decimals ("time=123 ms"). Its
		// summary is "4 packets transmitted, 3 received, 25% packet loss, time 3004ms", BSD's
		// "4 packets transmitted, 3 packets received, 25.0% packet loss".
		Pattern summaryRegex = Pattern.compile("^(\\d+) packets transmitted, (\\d+) (?:packets )?received, \\d+(?:\\.\\d+)?% packet loss");
		String failureMsg = null;
		for (String line : output.split("\n")) {
			switch(state) {
			case INIT:
				if (line.startsWith("PING ")) {
					state = PingParseState.REPLY;
				} else if (line.startsWith("ping: cannot resolve")) {
					result.setError(ErrorType.UnknownHost, line);
					return;
				}
				break;
			case REPLY:
				Matcher matcher1 = replyRegex.matcher(line);
				if (matcher1.find()) {
					Integer time = Float.valueOf(matcher1.group(1)).intValue();
					result.addPingTime(time);
				} else if (line.startsWith("Request timeout")) {
					result.addPingTime(-1);
				} else if (line.startsWith("ping: ")){
					// Any other "ping: " line is kept as the failure message, and the last one
					// wins.
					failureMsg = line;
				} else {
					state = PingParseState.DONE;
				}
				break;
			case DONE:
				Matcher matcher2 = summaryRegex.matcher(line);
				if (matcher2.find()) {
					Integer sent = Float.valueOf(matcher2.group(1)).intValue();
					Integer received = Float.valueOf(matcher2.group(2)).intValue();
					int lost = sent - received;
					// Pads the list when the summary reports more packets than were parsed: first
					// with -1 up to the reported loss, then with 1000 for any remaining gap. With
					// 4 sent, 3 received and parsed [10, 12], lost is 1, so one -1 is added and
					// the size becomes 3; toAdd is then 1, giving [10, 12, -1, 1000].
					if (result.getPacketsSent() < sent) {
						int errorsToAdd = lost - result.getPacketsLost();
						if (errorsToAdd > 0) {
							for (int i = 0; i < errorsToAdd; i++) {
								result.addPingTime(-1);
							}
						}
						
						int toAdd = sent - result.getPacketsSent();
						if (toAdd > 0) {
							LOG.warn("Something fishy is going on with the parsing of this ping output %s", output);
							for (int i = 0; i < toAdd; i++) {
								result.addPingTime(1000);
							}
						}
					}
				}
				break;
			}
		}
		
		// Reached only when the host resolved, because the UnknownHost branch returns before this
		// logging.
		LOG.info(output);
		postParseCheckResult(result, failureMsg, timeout);

		// Appends the full raw output to whatever error the checks set.
		if (result.getErrorType() != null) {
			result.appendErrorMessage(output);
		}
		
	}

	/**
	 * The checks run in order and the first match wins. With a 1000 ms timeout and times [900,
	 * 1200], nothing is empty or fully lost, but the average of 1050 gives Timeout. setError
	 * replaces any earlier error type and message.
	 */
	private static void postParseCheckResult(Result result, String failureMsg, long timeout) {
		if (result.getPacketsSent() == 0) {
			if (failureMsg == null) {
				failureMsg = "No packets sent";
			}
			
			result.setError(ErrorType.NoPacketsSent, failureMsg);
		} else if (result.getPacketsLost() == result.getPacketsSent()) {
			if (failureMsg == null) {
				failureMsg = "Received no response while pinging " + result.getHost();
			}

			result.setError(ErrorType.NoPacketsReceived, failureMsg);
		} else if (result.avgResponseTime() >= timeout) {
			result.setError(ErrorType.Timeout, "Average response time too long");
		}
	}
	
	/**
	 * Handles the Windows output format. "time<1ms" matches through [=<] and records 1, and a
	 * transmit failure counts as a lost packet and keeps its line. No summary is read, so once the
	 * state leaves REPLY the remaining lines fall through to the default branch.
	 */
	protected static void parseWindowsPing(String output, Result result, long timeout) {
		PingParseState state = PingParseState.INIT;
		Pattern replyRegex = Pattern.compile("^Reply from [^\\s]+: bytes=\\d+ time[=<](\\d+)ms TTL=\\d+");
		String failureMsg = null;
		for (String line : output.split("\n")) {
			switch(state) {
			case INIT:
				if (line.startsWith("Pinging")) {
					state = PingParseState.REPLY;
				} else if (line.startsWith("Ping request could not find host ")) {
					result.setError(ErrorType.UnknownHost, line);
					return;
				}
				break;
			case REPLY:
				Matcher matcher2 = replyRegex.matcher(line);
				if (matcher2.find()) {
					Integer time = Integer.valueOf(matcher2.group(1));
					result.addPingTime(time);
				} else if (line.startsWith("Request timed out")) {
					result.addPingTime(-1);
				} else if (line.startsWith("PING: transmit failed")) {
					result.addPingTime(-1);
					failureMsg = line;
				} else {
					state = PingParseState.DONE;
				}
				break;
			default:
				break;
			}
		}
		
		postParseCheckResult(result, failureMsg, timeout);
		
		if (result.getErrorType() != null) {
			result.appendErrorMessage(output);
		}
		
	}
	
	/**
	 * Uses a 1000 ms timeout per packet and 4 packets.
	 */
	public Result run(String hostname, String ipAddress) {
		return run(hostname, ipAddress, 1000, 4);
	}
	
	public Result run(String hostname, String ipAddress, long timeoutMS, int numPingTimes) {
		// failedHost is cleared up front, so it names the host only when this run aborts or
		// throws.
		testContext.failedHost = null;
		synchronized(active) {
			aborted  = false;
			if (shutdown) {
				return null;
			}
		}
		
		// Zero is accepted for both the timeout and the count, and the count is capped at 20.
		if (timeoutMS < 0) {
			throw new IllegalArgumentException("Timeout has to be greater than zero");
		}
		
		if (numPingTimes < 0) {
			throw new IllegalArgumentException("Ping requests must be greater than zero");
		}
		
		if (numPingTimes > 20) {
			throw new IllegalArgumentException("Ping requests must be less than 20");
		}
		
		Result result = new Result();
		result.setHost(hostname);
		ScheduledFuture<?> future = null;
		
		result.setHost(hostname);
		try {
			result.setIp(ipAddress);
			LOG.info("Pinging: %s (%s)", hostname, ipAddress);
			ProcessBuilder pb;
			// Windows takes the count with -n and the timeout in ms with -w. Elsewhere -W takes
			// seconds, written as a decimal string, so 1500 becomes "1.5".
			if (Os.isWin) {
				pb = new ProcessBuilder("ping", "-n", String.valueOf(numPingTimes), "-w", String.valueOf(timeoutMS), ipAddress);
			} else{
				String timeoutSeconds = String.valueOf((float)timeoutMS/1000.0);
				pb = new ProcessBuilder("ping", "-c", String.valueOf(numPingTimes), "-W", timeoutSeconds, ipAddress);
			}
			// Merges stderr into stdout so lines such as "ping: cannot resolve" reach the parser.
			pb.redirectErrorStream(true);
			
			String output = "";
			// Assigns process and sets active under one lock, so abort sees both or neither.
			synchronized(active) {
				process = pb.start();
				active.set(true);
			}
			try {
				//we'll wait an additional 1000 ms to get a response per packet
				long extraTime = (1000 * numPingTimes);
				// With 1000 ms and 4 packets the watchdog fires after 4000 + 4000 = 8000 ms.
				// Twenty packets at 5000 ms reach exactly the 120000 cap.
				long fullTimeout = timeoutMS * numPingTimes + extraTime;
				fullTimeout = Math.min(fullTimeout, 120000); //safety cap
				
				future = executors.schedule(new TimeoutDude(this), fullTimeout, TimeUnit.MILLISECONDS);
				try (InputStream inputStream = process.getInputStream()) {
					// Blocks until the process closes its output, which also happens when abort
					// destroys it.
					output = IOUtils.readFully(inputStream);
				}
			} catch (IOException e) {
			} finally {
				// Clearing active makes any later abort a no-op. cancel(false) drops a pending
				// timeout but does not interrupt one already running.
				synchronized(active) {
					active.set(false);
					if (future != null && !future.isDone()) {
						future.cancel(false);
					}
					process = null;
				}
			}
			
			if (Os.isWin) {
				parseWindowsPing(output, result, timeoutMS);
			} else {
				parseUnixPing(output, result, timeoutMS);
			}
			
			synchronized(active) {
				// An abort replaces any error parsed from the partial output with Timeout and
				// records the host as failed.
				if (aborted) {
					testContext.failedHost = hostname;
					result.setError(ErrorType.Timeout, String.format("Ping timed out after %d milliseconds", timeoutMS));
				}
			}
		} catch(Throwable t) {
			testContext.failedHost = hostname;
			LOG.severe("Ping failed:", t);
			result.setError(ErrorType.Internal, t.getMessage());
		} finally {
			if (process != null) {
				process=null;
			}
		}
		
		return result;
	}
	
	/**
	 * Does nothing when no ping is active, so shutdown is recorded only when a process was
	 * running. Destroying the process ends the blocking read in run.
	 */
	public void abort(boolean shutdown) {
		synchronized(active) {
			if (active.get()) {
				LOG.warn("Ping timeout.");
				process.destroy();
				aborted = true;
				this.shutdown = shutdown;
			}
		}
	}

	private static enum PingParseState {
		INIT,
		REPLY,
		DONE
	}
	
	/**
	 * The scheduled watchdog. It calls abort with false, so a timeout does not block later runs.
	 */
	private static class TimeoutDude implements Runnable {
		Ping png;
		
		private TimeoutDude(Ping png) {
			this.png = png;
		}
		
		@Override
		public void run() {
			png.abort(false);
		}
		
	}
	
}
