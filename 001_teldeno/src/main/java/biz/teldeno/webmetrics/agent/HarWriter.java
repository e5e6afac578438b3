/*
 * Turns a recorded transaction into HAR data and writes it out as JSON through one shared Jackson
 * mapper, either gzip-compressed or plain. Both file-writing paths that take a transaction build
 * the Har through getHar. That method starts from the transaction's own HAR, copies in the
 * reporter's log text and adds a browser entry when one can be named. The overload that takes a
 * ready Har lets a caller write a HAR it has already built or changed.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.TransactionImpl;
import biz.teldeno.webmetrics.agent.browser.Browsers;
import biz.teldeno.webmetrics.har.Har;
import biz.teldeno.webmetrics.har.HarLog;
import biz.teldeno.webmetrics.har.HarNameVersion;
import biz.teldeno.webmetrics.core.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.map.ObjectMapper;

public class HarWriter {
	/**
	 * One mapper instance is reused by every write in this class rather than being built per call.
	 */
	public static final ObjectMapper OM = new ObjectMapper();
	
	public static void saveZippedHarFile(File file, TransactionImpl tx, TransactionReporter reporter, boolean saveHeaders) throws IOException
	{
		saveZippedHarFile(file, getHar(tx, reporter, saveHeaders));
	}
	
	public static void saveZippedHarFile(File file, Har har) throws IOException {
		// Do proper closure of streams, whether successful or not.
		//
		// If we only close the outer-most stream -and- there is a problem
		// writing before that call, the inner streams are not closed
		// by the exception. Bad things happen.
		FileOutputStream outputStream = new FileOutputStream(file);
		GZIPOutputStream zippedStream = new GZIPOutputStream(outputStream);
		
		try {
			OM.writeValue(zippedStream, har);
		} finally {
			// The GZIP stream is closed first so the compressed data and its trailer are written
			// out before the underlying file is closed.
			zippedStream.close();
			outputStream.close();
		}
	}
	
	public static void saveHarFile(File file, TransactionImpl tx, TransactionReporter reporter, boolean saveHeaders) throws IOException
	{
		FileOutputStream outputStream = new FileOutputStream(file);
		
		try {
			OM.writeValue(outputStream, getHar(tx, reporter, saveHeaders));
		} finally {
			outputStream.close();
		}
	}
	
	public static Har getHar(TransactionImpl tx, TransactionReporter reporter, boolean saveHeaders)
	{
		Har har = tx.toHar(saveHeaders);
		
		HarLog log = har.getLog();
		// The reporter's accumulated log text is stored on the HAR log, alongside what the
		// transaction itself recorded.
		log.set_log(reporter.getLog());
		
		String browser = Browsers.getLongName(tx.getBrowser());
		
		// When no long name is found for the transaction's browser, the browser entry is left as
		// toHar built it; otherwise the version is always given as the fixed text "Latest".
		if (TextUtils.stringSet(browser))
		{
			log.setBrowser(new HarNameVersion(browser, "Latest"));
		}
		
		return har;
	}
}
