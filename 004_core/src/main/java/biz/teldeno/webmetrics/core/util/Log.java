package biz.teldeno.webmetrics.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper around java.util.logging. Messages are String.format patterns; a Throwable given
 * as the last format argument is logged as the thrown exception.
 */
public class Log
{
    private final Logger logger;

    public Log()
    {
        // StackWalker gives the class that called new Log(), so each class logs under its own
        // name. It needs RETAIN_CLASS_REFERENCE, or getCallerClass throws.
        this(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    public Log(Class<?> clazz)
    {
        logger = Logger.getLogger(clazz.getName());
    }

    /**
     * Sends every record logged in this JVM also to the Loggly input URL.
     */
    public static void useLoggly(String inputUrl)
    {
        // The handler goes on the root logger, so every logger in the JVM reaches it; each call
        // adds one more handler.
        Logger.getLogger("").addHandler(new LogglyHandler(inputUrl));
    }

    public void severe(String msg, Object... args)
    {
        log(Level.SEVERE, msg, null, args);
    }

    public void severe(String msg, Throwable e, Object... args)
    {
        log(Level.SEVERE, msg, e, args);
    }

    public RuntimeException severeAndRethrow(String msg, Throwable e, Object... args)
    {
        log(Level.SEVERE, msg, e, args);
        // A RuntimeException is handed back unchanged so callers can write "throw
        // log.severeAndRethrow(...)". A checked one is wrapped with the formatted message.
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }
        return new RuntimeException(format(msg, args), e);
    }

    public void warn(String msg, Object... args)
    {
        log(Level.WARNING, msg, null, args);
    }

    public void warn(String msg, Throwable e, Object... args)
    {
        log(Level.WARNING, msg, e, args);
    }

    public void info(String msg, Object... args)
    {
        log(Level.INFO, msg, null, args);
    }

    public void info(String msg, Throwable e, Object... args)
    {
        log(Level.INFO, msg, e, args);
    }

    public void fine(String msg, Object... args)
    {
        log(Level.FINE, msg, null, args);
    }

    public void fine(String msg, Throwable e, Object... args)
    {
        log(Level.FINE, msg, e, args);
    }

    /**
     * debug is the same as fine; both log at Level.FINE.
     */
    public void debug(String msg, Object... args)
    {
        log(Level.FINE, msg, null, args);
    }

    public void debug(String msg, Throwable e, Object... args)
    {
        log(Level.FINE, msg, e, args);
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public void setLevel(Level level)
    {
        logger.setLevel(level);
    }

    private void log(Level level, String msg, Throwable e, Object... args)
    {
        // Returns before formatting, so a disabled level costs no String.format.
        if (!logger.isLoggable(level))
        {
            return;
        }
        // A trailing Throwable counts as the exception only when none was passed explicitly. It
        // also stays in args for formatting.
        if (e == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
        {
            e = (Throwable) args[args.length - 1];
        }
        logger.log(level, format(msg, args), e);
    }

    private static String format(String msg, Object... args)
    {
        // Without arguments the message is logged as is, so a literal % needs no escaping.
        if (msg == null || args == null || args.length == 0)
        {
            return msg;
        }
        // A pattern that does not fit its arguments logs the raw pattern instead of throwing from
        // a log call.
        try
        {
            return String.format(msg, args);
        }
        catch (java.util.IllegalFormatException ife)
        {
            return msg;
        }
    }
}
