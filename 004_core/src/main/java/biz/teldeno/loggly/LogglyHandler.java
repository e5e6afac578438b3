package biz.teldeno.loggly;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Posts each log record as one JSON object to a Loggly style HTTP input URL. Records are sent by
 * up to maxThreads background threads; once backlog records wait, further ones are dropped.
 */
public class LogglyHandler extends Handler {

    private static final int DEFAULT_MAX_THREADS = 2;
    private static final int DEFAULT_BACKLOG = 1000;
    private static final int TIMEOUT_MS = 10000;

    private final String inputUrl;
    private final ThreadPoolExecutor executor;
    private final ObjectMapper mapper = new ObjectMapper();

    public LogglyHandler(String inputUrl) {
        this(inputUrl, DEFAULT_MAX_THREADS, DEFAULT_BACKLOG);
    }

    public LogglyHandler(String inputUrl, int maxThreads, int backlog) {
        this.inputUrl = inputUrl;
        setFormatter(new SimpleFormatter());
        // The thread count is fixed at maxThreads and the queue holds backlog records. Both must
        // be at least 1, or the constructors throw. DiscardPolicy drops records silently when the
        // queue is full and also after close.
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(backlog), new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "LogglyHandler");
                        // Daemon threads do not hold the JVM open. Records still queued at exit
                        // are lost unless close ran.
                        t.setDaemon(true);
                        return t;
                    }
                }, new ThreadPoolExecutor.DiscardPolicy());
        // Threads end after 60 s idle, so an idle handler holds none.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // the fields are taken here, on the logging thread, since the per-thread ones live there
        Map<String, Object> event = Loggly.fields();
        // Put after the extra fields, so these four keys win over extra fields of the same name.
        event.put("timestamp", new Date(record.getMillis()));
        event.put("level", record.getLevel().getName());
        event.put("logger", record.getLoggerName());
        // formatMessage gives only the message with its parameters filled in, not
        // SimpleFormatter's full line.
        event.put("message", getFormatter().formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            event.put("exception", trace.toString());
        }
        final byte[] body;
        try {
            // Serialised here on the logging thread, so the values are read at log time and not
            // when the post runs.
            body = mapper.writeValueAsBytes(event);
        } catch (Exception e) {
            reportError("Could not write the log record as JSON", e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        // When the queue is full this returns without error and the record is dropped unreported.
        executor.execute(new Runnable() {
            public void run() {
                post(body);
            }
        });
    }

    private void post(byte[] body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(inputUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            // Redirects count as failures too, and no body is read for them.
            if (status >= 300) {
                reportError("Loggly input answered " + status, null, ErrorManager.WRITE_FAILURE);
            } else {
                // Closing the stream lets HttpURLConnection reuse the connection.
                conn.getInputStream().close();
            }
        } catch (Exception e) {
            reportError("Could not post the log record to " + inputUrl, e, ErrorManager.WRITE_FAILURE);
        }
    }

    /**
     * Posting is asynchronous. Nothing here waits; only close does.
     */
    @Override
    public void flush() {
    }

    /**
     * Sends the records still waiting, then stops the sending threads.
     */
    @Override
    public void close() {
        // Queued records still run after shutdown, but new ones are discarded.
        executor.shutdown();
        try {
            // Waits at most 10 s. Posts still running after that go on in the daemon threads.
            executor.awaitTermination(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }
}
