/*
 * Collects the transactions reported during a validation run and, on finish, writes a plain-text
 * validation report and a HAR file for the most recent one into the working directory. recordTx
 * keeps every transaction in a list but remembers only the latest transaction and its log buffer,
 * and latches whether any run used a real browser. That flag gates both screenshots and desktop
 * video recording. finish stops any video recording and then writes the files, but only after at
 * least one recordTx call. hasError looks at all recorded transactions, not just the last.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.HarWriter;
import biz.teldeno.webmetrics.agent.ScreenVideoUtils;
import biz.teldeno.webmetrics.agent.ScreenshotUtils;
import biz.teldeno.webmetrics.agent.TransactionReporter;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LoadTestSettingsImpl;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.MonitoringUnitCounter;
import biz.teldeno.webmetrics.agent.api.TransactionImpl;
import biz.teldeno.webmetrics.agent.api.TransactionStepImpl;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.core.io.ChainableWriter;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.wpm.api.Transaction;
import biz.teldeno.wpm.api.TransactionStepObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.map.SerializationConfig;

/**
 * Holds state across recordTx calls; calling finish again rewrites the same files from whatever
 * transaction is current at that point.
 */
public class ValidationReporter implements TransactionReporter {

   private static final Log LOG = new Log(ValidationReporter.class);

   private static final String NEWLINE = System.getProperty("line.separator");

   /**
    * Latched: once any recorded transaction reports browser use it stays true, and nothing resets
    * it. Screenshot and video calls made before the first such recordTx do nothing.
    */
   private boolean realBrowserUsed = false;

   private TransactionImpl currentTx;
   /**
    * Every recorded transaction in arrival order; its size becomes the transaction count in the
    * report, and hasError scans it.
    */
   private ArrayList<TransactionImpl> txs = new ArrayList<>();
   private LogBuffer currentLogBuffer;
   /**
    * Stays null unless startScreenVideo ran after a real browser was flagged; finish checks for
    * null before stopping it.
    */
   private ScreenVideoUtils.VideoRecordingProcess screenVideoProcess = null;

   public ValidationReporter() {
      // Enables indented output on the static HarWriter.OM mapper so the HAR file is
      // pretty-printed; the setting lives on the shared mapper, not on this instance.
      HarWriter.OM.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
   }

   @Override
   public void init(GlobalTestContext gtc) {
      // NOP
   }

   @Override
   public void startTx() {
      // NOP
   }

   @Override
   public void recordTx(TransactionImpl tx, LogBuffer logBuffer, MonitoringUnitCounter monitoringUnitCounter,
           boolean screenshotAllowed, int userNum, int display, boolean persist, LoadTestSettingsImpl loadTestSettings) {

      // Each call overwrites the current transaction and log buffer, so the files written by
      // finish describe only the last transaction.
      currentTx = tx;
      txs.add(tx);
      currentLogBuffer = logBuffer;
      if (monitoringUnitCounter.isBrowserUsed()) {
         this.realBrowserUsed = true;
      }

   }

   @Override
   public void finish() {
      // With no recorded transaction there is nothing to report, so no files are written.
      if (currentTx != null) {
         // The video process is finished before either report is written.
         if (screenVideoProcess != null) {
            screenVideoProcess.finish();
         }
         writeValidationLog();
         writeHarFile();
      }
   }

   public void takeScreenshot(WebmetricsControl control) {
      if (realBrowserUsed) {
         // Overwrites screenshot.png in the working directory on every call.
         ScreenshotUtils.takeScreenshot(control, screenshotFile(), -1);
      }
   }

   @Override
   public void startScreenVideo(WebmetricsControl control) {
      if (realBrowserUsed) {
         // The returned process is kept so that finish can stop the recording.
         screenVideoProcess = ScreenVideoUtils.startDesktopVideoRecording(screenVideoFile(), control.getDisplay());
      }
   }

   private void writeHarFile() {
      LOG.info("Saving Http Archive(HAR) to '%s'...", harFile().toString());
      // Failures are logged and swallowed; the validation log has already been written by this
      // point, so it is kept either way.
      try {
         HarWriter.saveHarFile(harFile(), currentTx, this, true);
      } catch (Exception e) {
         LOG.severe("Error saving HAR:", e);
      }
   }

   private void writeValidationLog() {
      FileWriter writer = null;
      try {
         LOG.info("Saving validation logs to '%s'...", validationFile().toString());
         writer = new FileWriter(validationFile());
         // The transaction count lets the report say whether it shows the only transaction or the
         // last of several.
         makeValidationLog(new ChainableWriter(writer), currentTx, currentLogBuffer, txs.size());
      } catch (Exception e) {
         LOG.severe("Error saving validation logs:", e);
      } finally {
         // Closing in finally also covers the case where building the report threw; an error while
         // closing is ignored.
         try {
            if (writer != null) {
               writer.close();
            }
         } catch (IOException ignore) {
         }
      }
   }

   /**
    * Returns true at the first failed transaction. An empty list yields false.
    */
   boolean hasError() {
      for (Transaction tx: txs) {
         if (!tx.isSuccess()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Relative paths resolve against the process working directory, so each run overwrites the
    * previous run's output files.
    */
   private File screenshotFile() {
      return new File("screenshot.png");
   }

   private File screenVideoFile() {
      return new File("screen_video.mp4");
   }

   private File harFile() {
      return new File("har.js");
   }

   private File validationFile() {
      return new File("validation.txt");
   }

   /**
    * Builds the report in a fixed order: status banner, script log or tip, transaction summary,
    * then one section per step. Each step section ends with one tab-separated line per object
    * giving bytes, status code, active time and URL. tx must be non-null; logBuffer may be null.
    */
   private static void makeValidationLog(ChainableWriter log, TransactionImpl tx, LogBuffer logBuffer, int txCount) throws IOException {
      if (!tx.isSuccess()) {
         log.append(NEWLINE);
         log.append("***** ERROR DETECTED *****" + NEWLINE);
         log.append("Error Message: ").append(tx.getErrorMessage()).append(NEWLINE);
         log.append("Error Line Num: ").append(tx.getErrorLineNumber()).append(NEWLINE);
         log.append("***** ERROR DETECTED *****" + NEWLINE);
         log.append(NEWLINE);
      } else {
         log.append("***** TEST PASSED *****" + NEWLINE);
      }

      log.append("=====================================================" + NEWLINE);
      log.append("Script Log" + NEWLINE);
      log.append("=====================================================" + NEWLINE);

      boolean logWritten = false;
      // A null buffer, or text that stringSet rejects, leaves logWritten false, so the tip is
      // printed instead.
      if (logBuffer != null) {
         StringBuilder scriptLog = logBuffer.getBuffer();
         if (TextUtils.stringSet(scriptLog.toString())) {
            log.append(scriptLog);
            logWritten = true;
         }
      }

      if (!logWritten) {
         log.append("Tip: Calls to test.log('text') will log the supplied "
                 + "text to this field - great for debugging!" + NEWLINE);
      }

      log.append(NEWLINE);
      // For example, txCount 3 prints "Total transactions: 3" and "Last transaction information",
      // while txCount 1 prints just "Transaction information".
      if (txCount > 1) {
         log.append("=====================================================" + NEWLINE);
         log.append("Total transactions: ").append(txCount).append(NEWLINE);
         log.append("-----------------------------------------------------" + NEWLINE);
         log.append("Last transaction information" + NEWLINE);
         log.append("=====================================================" + NEWLINE);
      } else {
         log.append("=====================================================" + NEWLINE);
         log.append("Transaction information" + NEWLINE);
         log.append("=====================================================" + NEWLINE);
      }

      log.append("Start: ").append(tx.getStart()).append(NEWLINE);
      log.append("End: ").append(tx.getEnd()).append(NEWLINE);
      log.append("Time Active: ").append(tx.getTimeActive()).append("ms" + NEWLINE);
      log.append("Time Paused: ").append(tx.getTimePaused()).append("ms" + NEWLINE);
      log.append("Bytes Transfered: ").append(tx.getBytes()).append(NEWLINE);
      log.append("Total Steps: ").append(tx.getStepCount()).append(NEWLINE);

      // The name/value block is omitted entirely when the map is empty, rather than printing an
      // empty heading.
      if (!tx.getNameValuePairs().isEmpty()) {
         log.append("Name/Value Pairs:" + NEWLINE);
         for (Map.Entry<String, String> entry: tx.getNameValuePairs().entrySet()) {
            log.append("\t").append(entry.getKey()).append(" = ")
                  .append(entry.getValue()).append(NEWLINE);
         }
      }

      log.append(NEWLINE).append(NEWLINE);

      // Steps are printed in the order getSteps returns them, each header showing label and step.
      for (TransactionStepImpl step: tx.getSteps()) {
         log.append("=====================================================" + NEWLINE);
         log.append(step.getLabel() + ", " + step.getStep()).append(NEWLINE);
         log.append("=====================================================" + NEWLINE);
         log.append("Start: ").append(step.getStart()).append(NEWLINE);
         log.append("End: ").append(step.getEnd()).append(NEWLINE);
         log.append("Time Active: ").append(step.getTimeActive()).append("ms" + NEWLINE);
         log.append("Time Paused: ").append(step.getTimePaused()).append("ms" + NEWLINE);
         log.append("Bytes Transferred: ").append(step.getBytes()).append(NEWLINE);
         log.append("Total Objects: ").append(step.getObjectCount()).append(NEWLINE);

         if (!step.getNameValuePairs().isEmpty()) {
            log.append("Name/Value Pairs:" + NEWLINE);
            for (Map.Entry<String, String> entry: step.getNameValuePairs().entrySet()) {
               log.append("\t").append(entry.getKey()).append(" = ")
                     .append(entry.getValue()).append(NEWLINE);
            }
         }

         log.append(NEWLINE);
         for (TransactionStepObject apiObj: step.getObjects()) {
            TransactionStepObject obj = apiObj;
            log.append("\t")
                  .append(obj.getBytes()).append("b\t")
                  .append(obj.getStatusCode()).append("\t")
                  .append(obj.getTimeActive()).append("ms\t")
                  .append(obj.getUrl()).append(NEWLINE);
         }
         log.append(NEWLINE).append(NEWLINE);
      }
   }

   /**
    * Throws NullPointerException before the first recordTx call, or if recordTx was given a null
    * buffer, because currentLogBuffer is then null.
    */
   public String getLog() {
      return currentLogBuffer.toString();
   }

}
