/*
 * Static helpers for the host the agent runs on. Reboot and exit run system commands on a
 * background thread. isRealAgent, isDocker, getHostAddr and getHostname compute their values on
 * the first call and reuse them from static fields after that.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class PlatformUtils {

	/**
	 * The null last element is a placeholder that reboot fills with the message before running the
	 * command.
	 */
	private static String[] WINDOWS_REBOOT = new String[]{"shutdown", "/r", "/t", "0", "/f", "/d", "p:4:1", "/c", null};
	private static String[] LINUX_REBOOT = new String[]{"kill", "-15", "1"};
	private static Boolean isDocker = null;
	private static Boolean isRealAgent = null;
	private static String hostAddr=null;
	private static Log LOG = new Log(PlatformUtils.class);
	private static String hostname;

	/**
	 * Does nothing unless a real agent's config file exists. The command runs asynchronously, so
	 * the method returns right away.
	 */
	public static void reboot(String message) {
		if (isRealAgent()) {
			LOG.warn(message);

			if (Os.isWin){
				WINDOWS_REBOOT[WINDOWS_REBOOT.length-1] = message; //set the last parameter of the windows reboot command (/c) to the message.
				startRebootThread(WINDOWS_REBOOT);
			} else {
				startRebootThread(LINUX_REBOOT);
			}
		}
	}
	
	/**
	 * Failures are logged, not thrown, because they happen on the new thread after the caller has
	 * returned.
	 */
	private static void startRebootThread(final String[] commands) {
		new Thread(new Runnable() {
			public void run() {
				try {
					LOG.info(ProcessUtils.run(commands));
				} catch (Exception e) {
					LOG.severe("Unable to reboot system due to: ", e);
				}
			};
		}).start();
	}
	
	/**
	 * Bytes are joined as uppercase hex with no separators, so 0x00 and 0x1A give "001A". Returns
	 * an empty string when there is no interface or no hardware address, and "Unknown" on a lookup
	 * exception.
	 */
	public static String getMacAddress(){
		try {
			InetAddress address = InetAddress.getLocalHost();
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			String macAddress = "";
			if (ni != null){
				byte[] mac = ni.getHardwareAddress();
				if(mac != null){					
					for (int i = 0; i < mac.length; i++) {
						macAddress += String.format("%02X", mac[i]);
					}
				}
			}
			return macAddress;
		} catch (SocketException | UnknownHostException e) {
		}
		return "Unknown";
	}
	
	/**
	 * Exits the JVM on Windows, sends the same signal as reboot inside a container, and does
	 * nothing elsewhere.
	 */
	public static void exit(){
		if (Os.isWin){
			System.exit(0);
		} else if(isDocker()){
			startRebootThread(LINUX_REBOOT);
		}
	}
	
	public static int getAvailableProcessors(){
		return Runtime.getRuntime().availableProcessors();
	}

	public static String getOsName(){
		return System.getProperty("os.name") + "(" + System.getProperty("os.arch")+")";
	}
	
	public static boolean isRealAgent(){
		if (isRealAgent != null){
			return isRealAgent;
		}
		//real agents have their config file in a fixed location
		if (Os.isWin){
			return isRealAgent = new File("c:/wm/agent/agent.ini").exists();
		}
		
		return isRealAgent = new File("/wpm/agent.ini").exists();
	}
	
	public static boolean isDocker(){
		if (isDocker != null){
			return isDocker;
		}
		//docker containers have a marker file at the root of the file system
		return isDocker = new File("/.dockerenv").exists() || new File("/.dockerinit").exists();
	}

	/**
	 * Takes the token after "via" in the default route output and appends ":8080". Throws
	 * RuntimeException outside a container.
	 */
	public static String getHostAddr() throws IOException {
		if (!isDocker()){
			throw new RuntimeException("not a docker container");
		}
		if (hostAddr ==null){
			String output = ProcessUtils.run(new String[] {"/sbin/ip", "route", "show", "0.0.0.0/0"});
			List<String> split = Arrays.asList(output.split(" "));
			hostAddr = split.get(split.indexOf("via") + 1) + ":8080";
			
		}
		return hostAddr;
	}

	/**
	 * A failed lookup returns null without caching it, so the next call tries again.
	 */
	public static String getHostname() {
			if(hostname != null) {
				return hostname;
			}
		try {
			hostname= InetAddress.getLocalHost().getHostName();
			return hostname;
		} catch (Exception e) {
			return null;
		}
	}
	
}
