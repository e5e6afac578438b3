/*
 * Collects the transactions a validation run reports and turns the last one into files in the
 * working directory. recordTx() keeps every transaction in txs, remembers the latest one and its
 * LogBuffer, and sets a sticky flag once any transaction reports a browser in use.
 * takeScreenshot() depends on that flag, so it only captures after such a transaction was
 * recorded. finish() writes validation.txt and then the HAR JSON for the latest transaction, and
 * does nothing when no transaction was recorded.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.ScreenshotUtils;
import biz.teldeno.webmetrics.agent.TransactionReporter;
import biz.teldeno.webmetrics.agent.api.BaseTransactionStep;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.MonitoringUnitCounter;
import biz.teldeno.webmetrics.core.io.ChainableWriter;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.internal.api.Transaction;
import biz.teldeno.webmetrics.runner.api.TextUtils;
import biz.teldeno.wpm.api.TransactionStepObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * {@link TransactionReporter} implementation for scripts run using the validation CLIs.
 * 
 * Writes diagnose information out to the filesystem.
 *
 */
public class ValidationReporter implements TransactionReporter<Transaction>
{
    private static final Log LOG = new Log(ValidationReporter.class);

    /**
     * One shared Jackson mapper, used to serialize the HAR structure.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    /**
     * Never reset once true, so one browser-based transaction enables screenshots for the rest of
     * the run.
     */
    private boolean realBrowserUsed = false;
    private Transaction currentTx;
    /**
     * Only its size is read, to label the log when several transactions ran.
     */
    private ArrayList<Transaction> txs = new ArrayList<Transaction>();
    private LogBuffer currentLogBuffer;

    private static final String NEWLINE = System.getProperty("line.separator");


    public void init(GlobalTestContext gtc)
    {
        // ignore
    }


    public void startTx()
    {
        // ignore
    }


    /**
     * Each call replaces currentTx and currentLogBuffer, so the files written later describe only
     * the most recent transaction; apart from monitoringUnitCounter, the remaining parameters are
     * not used.
     */
    public void recordTx(Transaction tx, LogBuffer logBuffer, MonitoringUnitCounter monitoringUnitCounter,
            boolean screenshotAllowed, int userNum, int display, boolean persist)
    {
        this.currentTx = tx;
        this.txs.add(tx);
        this.currentLogBuffer = logBuffer;

        if (monitoringUnitCounter.isBrowserUsed())
        {
            this.realBrowserUsed = true;
        }
    }


    public void finish()
    {
        // Without a recorded transaction there is nothing to describe, so neither file is created.
        if (this.currentTx != null)
        {
            writeValidationLog();
            writeHarFile();
        }
    }


    /**
     * Does nothing until a browser-based transaction has been recorded; failures are logged, never
     * thrown, so callers are not interrupted.
     */
    public void takeScreenshot()
    {
        if (this.realBrowserUsed)
        {
            try
            {
                LOG.info("Saving screenshot to '%s'...", screenshotFile().toString());
                ScreenshotUtils.takeScreenshot(screenshotFile(), -1);
            }
            catch (Exception e)
            {
                // A missing-path message is logged on its own without the stack trace; any other
                // failure is logged with the full exception.
                if (e != null && e.getMessage() != null
                        && e.getMessage().contains("The system cannot find the path specified"))
                {
                    LOG.severe("Unable to take screenshot:", new Object[] { e.getMessage() });
                }
                else
                {
                    LOG.severe("Unable to take screenshot:", e);
                }
            }
        }
    }


    /**
     * Serializes currentTx.toHar(true) as JSON into har.js, replacing any earlier file; errors are
     * logged and a failing close() is ignored.
     */
    private void writeHarFile()
    {
        FileOutputStream outputStream = null;
        try
        {
            LOG.info("Saving Http Archive(HAR) to '%s'...", harFile().toString());
            outputStream = new FileOutputStream(harFile());
            OM.writeValue(outputStream, this.currentTx.toHar(true));
        }
        catch (Exception e)
        {
            LOG.severe("Error saving HAR:", e);
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }


    /**
     * Writes the text report for currentTx to validation.txt through a ChainableWriter, passing
     * the total transaction count for the header; errors are logged rather than thrown.
     */
    private void writeValidationLog()
    {
        FileWriter writer = null;
        try
        {
            LOG.info("Saving validation logs to '%s'...", validationFile().toString());
            writer = new FileWriter(validationFile());
            ValidationReporter.makeValidationLog(new ChainableWriter(writer), this.currentTx, this.currentLogBuffer,
                    this.txs.size());
        }
        catch (Exception e)
        {
            LOG.severe("Error saving validation logs:", e);
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }


    /**
     * Layout: a pass or error banner with the message and script line number, the script log or a
     * tip when it is empty, the transaction summary and its name/value pairs, then one block per
     * step listing each step object.
     */
    private static void makeValidationLog(ChainableWriter log, Transaction tx, LogBuffer logBuffer, int txCount)
            throws IOException
    {
        if (!tx.isSuccess())
        {
            log.append(ValidationReporter.NEWLINE);
            log.append("***** ERROR DETECTED *****" + ValidationReporter.NEWLINE);
            log.append("Error Message: ").append(tx.getErrorMessage()).append(ValidationReporter.NEWLINE);
            log.append("Error Line Num: ").append(tx.getErrorLineNumber()).append(ValidationReporter.NEWLINE);
            log.append("***** ERROR DETECTED *****" + ValidationReporter.NEWLINE);
            log.append(ValidationReporter.NEWLINE);
        }
        else
        {
            log.append("***** TEST PASSED *****" + ValidationReporter.NEWLINE);
        }

        log.append("=====================================================" + ValidationReporter.NEWLINE);
        log.append("Script Log" + ValidationReporter.NEWLINE);
        log.append("=====================================================" + ValidationReporter.NEWLINE);

        boolean logWritten = false;
        if (logBuffer != null)
        {
            StringBuilder scriptLog = logBuffer.getBuffer();
            // A buffer whose text fails TextUtils.stringSet falls through to the tip, the same as
            // a missing buffer.
            if (TextUtils.stringSet(scriptLog.toString()))
            {
                log.append(scriptLog);
                logWritten = true;
            }
        }

        if (!logWritten)
        {
            log.append("Tip: Calls to test.log('text') will log the supplied text to this field - great for debugging!"
                    + ValidationReporter.NEWLINE);
        }

        log.append(ValidationReporter.NEWLINE);

        // With txCount 3 the heading reads Total transactions: 3 followed by Last transaction
        // information, since only the most recent transaction is shown; with 1 or 0 it is plain
        // Transaction information.
        if (txCount > 1)
        {
            log.append("=====================================================" + ValidationReporter.NEWLINE);
            log.append("Total transactions: ").append(txCount).append(ValidationReporter.NEWLINE);
            log.append("-----------------------------------------------------" + ValidationReporter.NEWLINE);
            log.append("Last transaction information" + ValidationReporter.NEWLINE);
            log.append("=====================================================" + ValidationReporter.NEWLINE);
        }
        else
        {
            log.append("=====================================================" + ValidationReporter.NEWLINE);
            log.append("Transaction information" + ValidationReporter.NEWLINE);
            log.append("=====================================================" + ValidationReporter.NEWLINE);
        }
        log.append("Start: ").append(tx.getStart()).append(ValidationReporter.NEWLINE);
        log.append("End: ").append(tx.getEnd()).append(ValidationReporter.NEWLINE);
        log.append("Time Active: ").append(tx.getTimeActive()).append("ms" + ValidationReporter.NEWLINE);
        log.append("Time Paused: ").append(tx.getTimePaused()).append("ms" + ValidationReporter.NEWLINE);
        log.append("Bytes Transfered: ").append(tx.getBytes()).append(ValidationReporter.NEWLINE);
        log.append("Total Steps: ").append(tx.getStepCount()).append(ValidationReporter.NEWLINE);

        // The name/value section is left out entirely when the map is empty, at both transaction
        // and step level.
        if (!tx.getNameValuePairs().isEmpty())
        {
            log.append("Name/Value Pairs:" + ValidationReporter.NEWLINE);
            for (Map.Entry<String, String> entry : tx.getNameValuePairs().entrySet())
            {
                log.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue())
                        .append(ValidationReporter.NEWLINE);
            }
        }

        log.append(ValidationReporter.NEWLINE);
        log.append(ValidationReporter.NEWLINE);

        for (BaseTransactionStep step : tx.getSteps())
        {
            log.append("=====================================================" + ValidationReporter.NEWLINE);
            // Heading joins the step label and step value with a comma, so a label Login with step
            // 1 reads Login, 1.
            log.append(step.getLabel() + ", " + step.getStep()).append(ValidationReporter.NEWLINE);
            log.append("=====================================================" + ValidationReporter.NEWLINE);
            log.append("Start: ").append(step.getStart()).append(ValidationReporter.NEWLINE);
            log.append("End: ").append(step.getEnd()).append(ValidationReporter.NEWLINE);
            log.append("Time Active: ").append(step.getTimeActive()).append("ms" + ValidationReporter.NEWLINE);
            log.append("Time Paused: ").append(step.getTimePaused()).append("ms" + ValidationReporter.NEWLINE);
            log.append("Bytes Transferred: ").append(step.getBytes()).append(ValidationReporter.NEWLINE);
            log.append("Total Objects: ").append(step.getObjectCount()).append(ValidationReporter.NEWLINE);

            if (!step.getNameValuePairs().isEmpty())
            {
                log.append("Name/Value Pairs:" + ValidationReporter.NEWLINE);
                for (Map.Entry<String, String> entry : step.getNameValuePairs().entrySet())
                {
                    log.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue())
                            .append(ValidationReporter.NEWLINE);
                }
            }

            log.append(ValidationReporter.NEWLINE);

            // One tab-separated line per object: bytes with a b suffix, status code, active time
            // in ms, then the URL, for example 512b, 200 and 34ms before the URL.
            for (TransactionStepObject apiObj : step.getObjects())
            {
                TransactionStepObject obj = (TransactionStepObject) apiObj;
                log.append("\t").append(obj.getBytes()).append("b\t").append(obj.getStatusCode()).append("\t")
                        .append(obj.getTimeActive()).append("ms\t").append(obj.getUrl())
                        .append(ValidationReporter.NEWLINE);
            }

            log.append(ValidationReporter.NEWLINE);
            log.append(ValidationReporter.NEWLINE);
        }
    }


    /**
     * All three output paths are relative, so the files land in the current working directory and
     * are replaced on each run.
     */
    private File screenshotFile()
    {
        return new File("screenshot.png");
    }


    private File harFile()
    {
        return new File("har.js");
    }


    private File validationFile()
    {
        return new File("validation.txt");
    }

}
