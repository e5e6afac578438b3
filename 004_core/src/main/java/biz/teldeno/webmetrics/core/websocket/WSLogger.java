/*
 * Writes log lines to the file named by the FileName system property, or to standard output when
 * the property is unset or the file cannot be opened. Each line is flushed at once.
 */
package biz.teldeno.webmetrics.core.websocket;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class WSLogger {
	private static PrintWriter writer;

	static {
		writer = null;

		final String fileName = System.getProperty("FileName");
		if (fileName == null) {
			writer = new PrintWriter(System.out);
		} else {
			try {
				// FileWriter without the append flag truncates an existing file.
				writer = new PrintWriter(new FileWriter(fileName));
			} catch (IOException e) {
				e.printStackTrace();
				writer = new PrintWriter(System.out);
			}
		}
	}

	public static void log(final String msg) {
		writer.println(msg);
		writer.flush();
	}

}
