/*
 * Runs an external traceroute process against a host or IP and turns its text output into a
 * TraceRouteResult of hops, with per-packet round-trip times in microseconds. run builds the
 * command for the platform and starts the process under the lock on active. It then schedules a
 * TimeoutDude on a shared single-thread scheduler and blocks reading the process's error and
 * standard streams until the process ends or abort destroys it. The collected text goes through
 * parse into parseTraceroute, which fills in the hops and the <br>-joined logs, and run then marks
 * timeouts and maps failures to error types. The aborted, shutdown, active and pr fields are
 * shared between run and abort, which coordinate through the monitor of active.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.runner.api.TraceRouteResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class TraceRoute
{
   private static final Log LOG = new Log(TraceRoute.class);
   /**
    * Set by abort and read by run after parsing to report a timeout; reset at the start of each
    * run.
    */
   private boolean aborted = false;
   /**
    * Once abort(true) has set this, later calls to run return null without starting a process.
    */
   private boolean shutdown = false;
   /**
    * True while a process started by run is being read; abort does nothing when it is false, and
    * its monitor is the lock run and abort share.
    */
   private final AtomicBoolean active = new AtomicBoolean(false);
   /**
    * Passed to traceroute as the per-hop probe count; on Windows it is passed only when it differs
    * from 2 and the tool reports version 1.1.
    */
   private int packetsPerHop = 2;
   private int ipVersion = 4; //default IP version, IPv6 is used if the ip is not a valid IPv4 address
   static final String WIN_TRACEROUTE = "c:/wm/agent/SuperTraceRoute";
   /**
    * Cached result of getSuperTraceRouteVersion; gotVersion records that the probe has run so
    * later calls reuse it.
    */
   static String superTraceRouteVersion = "";
   static boolean gotVersion = false;
   /**
    * The running process, set under the lock on active so abort can destroy it; cleared when
    * reading ends.
    */
   private Process pr;
   /**
    * One scheduler thread is shared by all instances, so timeout tasks from concurrent runs
    * execute one after another on it.
    */
   private static ScheduledExecutorService executors = Executors.newSingleThreadScheduledExecutor();

   /**
    * Timer task scheduled by run; when the timeout elapses it calls abort(false), which destroys
    * the process only if it is still active and leaves shutdown unset.
    */
   private static class TimeoutDude implements Runnable
   {
      TraceRoute tr;

      private TimeoutDude(TraceRoute tr)
      {
         this.tr = tr;
      }

      public void run()
      {
         tr.abort(false);
      }
   }

   /**
    * Uses a 120000 ms (two minute) timeout and no IP, so the host name itself is traced.
    */
   public TraceRouteResult run(String host)
   {
      return run(host, null, 120000L);
   }

   public TraceRouteResult run(String host, long timeout)
   {
      return run(host, null, timeout);
   }

   public int getPacketsPerHop()
   {
      return packetsPerHop;
   }

   public void setPacketsPerHop(int packetsPerHop)
   {
      this.packetsPerHop = packetsPerHop;
   }

   public int getIpVersion()
   {
      return ipVersion;
   }

   public void setIpVersion(int ipVersion)
   {
      this.ipVersion = ipVersion;
   }

   /**
    * Returns null when an earlier abort(true) has requested shutdown; otherwise returns a result
    * with its duration set, and errorType TIMEOUT, UNKNOWNHOST or AGENT when the trace did not
    * finish normally. A non-null ip is traced instead of host, and a value failing the IPv4
    * pattern, such as "fe80::1", sets this run's ipVersion to 6.
    */
   public TraceRouteResult run(String host, String ip, long timeout)
   {
      // Clearing aborted before the shutdown check keeps a timeout from a previous run from
      // leaking into this one.
      synchronized (active)
      {
         aborted = false;
         if (shutdown)
         {
            return null;
         }
      }

      ScheduledFuture future = null;
      Date startTime = new Date();
      TraceRouteResult result = new TraceRouteResult();
      result.setStartTime(startTime.getTime());
      result.setHost(host);
      result.setIp(ip);

      //default IP version unless the ip does not match an IPv4 address (which
      //allows for IPv4 literals).
      int ipVersion = this.ipVersion;
      if (ip != null && !isIpV4(ip))
      {
         ipVersion = 6;
      }

      String target = null;
      if (ip == null)
      {
         target = host;
         LOG.info("tracerouting: %s", host);
      }
      else
      {
         LOG.info("tracerouting: %s (%s)", host, ip);
         target = ip;
      }

      try
      {
         ProcessBuilder pb;
         // Windows runs the bundled tool; version 1.1 accepts the -q and -6 options, while other
         // versions get only the target. For example, packetsPerHop 3 with an IPv6 address gives
         // "-q 3 -6 target".
         if (Os.isWin)
         {
            pb = new ProcessBuilder(WIN_TRACEROUTE);
            final String version = getSuperTraceRouteVersion();
            if (version.equals("1.1"))
            {
               if (packetsPerHop != 2)
               {
                  pb.command().add("-q");
                  pb.command().add(String.format("%d", packetsPerHop));
               }
               if (ipVersion == 6)
               {
                  pb.command().add("-6");
               }
            }
            pb.command().add(target);
         }
         else
         {
            // Other systems call traceroute with a one-second wait per probe and packetsPerHop
            // probes per hop.
            pb = new ProcessBuilder("/usr/sbin/traceroute", "-w 1", "-q " + packetsPerHop, target);
         }

         //starts the traceroute process, but does not wait for completion
         synchronized (active)
         {
            // Starting the process and setting active under the same lock means abort never sees
            // active true with pr unset.
            pr = pb.start();
            active.set(true);
         }

         //timer thread starts for timeout if traceroute runs too long.
         future = executors.schedule(new TimeoutDude(this), timeout, TimeUnit.MILLISECONDS);

         String out = "";
         try
         {
            //this read blocks until pr returns, or it times out and abort is called.
            out = readStream(pr.getErrorStream());
            // The error stream is read to its end before standard output, so error text comes
            // first in the string passed to parse.
            out = out + readStream(pr.getInputStream());
         }
         finally
         {
            // Clearing active here, before parsing, stops a late timer from destroying anything,
            // and the pending timer is cancelled without interrupting it.
            synchronized (active)
            {
               active.set(false);
               if (future != null && !future.isDone())
               {
                  future.cancel(false);
               }
               pr = null;
            }
         }

         // Parsing runs even after a timeout, so hops printed before the process was destroyed are
         // kept; an UnknownHostException from the parser lands in the catch below.
         parse(result, out, host);

         //if traceroute timed out, the error type should be set and error message not-null
         synchronized (active)
         {
            // The message carries the elapsed time since startTime, which can exceed the
            // configured timeout.
            if (aborted)
            {
               result.setErrorType("TIMEOUT");
               result.setErrorMessage(String.format("Timed out after %d milliseconds",
                       new Date().getTime() - startTime.getTime()));
            }
         }
      }
      catch (UnknownHostException e)
      {
         result.setErrorType("UNKNOWNHOST");
         final String msg = "Unable to resolve " + target;
         result.setWmLogs(msg);
         result.setErrorMessage(msg);
      }
      catch (Throwable t)
      {
         // Any other failure, including a process that cannot be started, is logged and reported
         // to the caller as AGENT with a generic message.
         LOG.severe("traceroute failed:", t);
         result.setErrorType("AGENT");
         result.setWmLogs("Service unavailable, please try again later.");
         result.setErrorMessage("Service unavailable, please try again later.");
      }
      finally
      {
         pr = null;
      }

      // Duration is set on every path, including the error paths above.
      result.setDuration(new Date().getTime() - startTime.getTime());
      return result;
   }

   private boolean isIpV4(String ip)
   {
      Pattern IPV4_PATTERN =
              Pattern.compile(
                      "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
      return IPV4_PATTERN.matcher(ip).matches();
   }

   /**
    * Returns the whole stream as text, or an empty string if reading fails; the stream is closed
    * in every case.
    */
   private String readStream(InputStream inputStream)
   {
      String out = "";
      try
      {
         out = IOUtils.readFully(inputStream);
      }
      catch (IOException e)
      {
         //ignore
      }
      finally
      {
         try
         {
            inputStream.close();
         }
         catch (IOException ignore)
         {
         }
      }
      return out;
   }

   /**
    * Runs the Windows tool without arguments and takes the text after "Version: " up to the next
    * newline, trimmed, from its standard output. If the marker or the newline is missing, or the
    * start fails, the cached value stays "1.0". Once gotVersion is set, later calls return the
    * cached value without starting the tool again.
    */
   private static String getSuperTraceRouteVersion()
   {
      synchronized (superTraceRouteVersion)
      {
         if (!gotVersion)
         {
            ProcessBuilder pb = new ProcessBuilder(WIN_TRACEROUTE);

            superTraceRouteVersion = "1.0";

            try
            {
               Process p = pb.start();
               InputStream stdin = p.getInputStream();
               String out = IOUtils.readFully(stdin);
               int vs = out.indexOf("Version: ");

               if (vs != -1)
               {
                  // 9 is the length of "Version: ", so vs now points at the first character of the
                  // version.
                  vs += 9;
                  int e = out.indexOf('\n', vs);
                  if (e != -1)
                  {
                     final String version = out.substring(vs, e);
                     superTraceRouteVersion = version.trim();
                  }
               }
            }
            catch (IOException e)
            {
               /*ignore*/
            }

            gotVersion = true;
         }

         return superTraceRouteVersion;
      }
   }

   /**
    * Converts a millisecond token to microseconds: "1.5" gives 1500, "<1" gives 1, and a missing
    * index or a non-numeric token gives -1.
    */
   public Long getMicroseconds(String[] str, int index)
   {
      Long val = -1L;
      try
      {

         if (str[index].equals("<1"))
         {
            val = 1L;
         }
         else
         {
            val = (long) (Float.valueOf(str[index]) * 1000);
         }
      }
      catch (Exception ignored)
      {
      }

      return val;
   }

   public void parse(TraceRouteResult result, String out, String host) throws UnknownHostException
   {
      parseTraceroute(result, out, host);
   }

   /**
    * Parses output in two phases. Before the "Source to Here" header, only lines containing
    * "Tracing" are kept for the logs, and an unresolvable name throws. After it, each line
    * starting with a non-zero hop number becomes a one-packet hop named by its last token, with a
    * second token such as "12ms" stored as an RTT of 12000 µs.
    */
   protected void parsePathPing(TraceRouteResult result, String out, String host) throws
           UnknownHostException
   {
      String rawOutput = "";
      int parseState = 0;

      String[] lines = out.replace("\r", "").split("\n");
      for (String line : lines)
      {
         if (parseState == 0)
         {
            if (line.contains("Tracing"))
            {
               rawOutput = rawOutput + line + "\n";
            }

            if (line.contains("Source to Here"))
            {
               parseState = 1;
            }

            if (line.contains("Unable to resolve target system name"))
            {
               throw new UnknownHostException(host);
            }
         }
         else if (parseState == 1)
         {
            try
            {
               if (line.indexOf("|") == -1)
               {
                  rawOutput = rawOutput + line + "\n";
               }
               String[] tokens = line.trim().split("\\s+");
               if (tokens.length >= 2 && tokens[0].matches("^\\d+$") && !tokens[0].equals("0"))
               {
                  TraceRouteResult.NetworkHop hop = new TraceRouteResult.NetworkHop(1);
                  hop.setHost(tokens[tokens.length - 1].trim());
                  if (tokens[1].matches("^\\d+ms$"))
                  {
                     String ms = tokens[1].replace("ms", "");
                     hop.setRtt(0, Integer.parseInt(ms) * 1000);
                  }
                  result.addHop(hop);
               }
            }
            catch (Exception e)
            {
               LOG.severe("Error processing line \"%s\"", line, e);
            }
         }
      }

      final String logs = formatWMLogs(rawOutput);
      result.setWmLogs(logs);
   }

   /**
    * Works line by line: warning lines become the result's warning, resolution errors throw
    * UnknownHostException, and header and summary lines are skipped. Each remaining line that has
    * tokens after the hop number becomes one hop. The logs keep the full output, with newlines
    * turned into <br>.
    */
   protected void parseTraceroute(TraceRouteResult result, String out, String host)
           throws UnknownHostException
   {
      for (String line : out.split("\n"))
      {
         //warning lines are kept as the result's warning
         if (line.contains("warning") || line.contains("Warning"))
         {
            result.setWarning(line);
            continue;
         }

         if (line.contains("unknown host") || line.contains("Unable to resolve"))
         {
            throw new UnknownHostException(host);
         }

         //errors reported when the target host cannot be used
         if (line.contains("Error: WSAStartup") || line.contains("Error: host") || line.contains(
                 "Error: cannot parse host"))
         {
            throw new UnknownHostException(host);
         }

         //Ignore information lines
         if (line.toLowerCase().contains("traceroute to") ||
                 line.contains("Tracing route to") ||
                 line.contains("over a maximum of") ||
                 line.contains("Trace complete") ||
                 line.contains("Working:"))
         {
            continue;
         }

         String[] tokens = line.trim().split("\\s+");

         //skip the leading hop number unless the line starts with a host
         int start = 1;
         // A first token containing a dot is a host rather than a hop number, so hop fields start
         // at index 0. An empty line splits into [""], gets start 1 and is skipped by the length
         // check below.
         if (tokens[0].contains("."))
         {
            start = 0;
         }

         if (tokens.length > start)
         {
            TraceRouteResult.NetworkHop hop = null;

            //check for timeout lines (present \t * \t * \t * \t ...)
            if (allTimeoutTokens(tokens, start))
            {
               // Every probe timed out, so each star counts as one packet: "2 * * *" gives a hop
               // with 3 packets and host and IP "*", with no RTT set.
               int packets = tokens.length - start;
               hop = new TraceRouteResult.NetworkHop(packets);
               hop.setHost("*");
               hop.setIp("*");
            }
            else
            {
               int packets = (tokens.length - (start + 2)) / 2;
               if (packets < 0)
               {
                  packets = 0;
               }

               hop = new TraceRouteResult.NetworkHop(packets);
               hop.setHost(tokens[start]);
               hop.setIp(removeParenthesis(tokens[start + 1]));

               for (int i = 0; i < packets; i++)
               {
                  hop.setRtt(i, getMicroseconds(tokens, start + ((i * 2) + 2)));
               }
            }
            result.addHop(hop);
         }
      }

      final String logs = formatWMLogs(out);
      result.setWmLogs(logs);
   }

   /**
    * Returns true when every token from start onward is "*", and also when there are no such
    * tokens.
    */
   private boolean allTimeoutTokens(String[] tokens, int start)
   {
      for (int i = start; i < tokens.length; i++)
      {
         String token = tokens[i];
         if (!token.equals("*"))
         {
            return false;
         }
      }
      return true;
   }

   private String removeParenthesis(String ip)
   {
      if (ip.length() == 0)
      {
         return ip;
      }

      int start = 0;
      int end = ip.length();
      if (ip.startsWith("("))
      {
         start += 1;
      }

      if (ip.endsWith(")"))
      {
         end -= 1;
      }

      return ip.substring(start, end);
   }

   /**
    * The three-character variant is listed first so that "\r\r\n" becomes a single <br> rather
    * than being split; a lone "\r" is left as is.
    */
   private String formatWMLogs(String rawOutput)
   {
      return rawOutput.replaceAll("\r\r\n|\r\n|\n", "<br>");
   }

   /**
    * Called by the timeout task with false; destroying the process ends the blocking reads in run,
    * which then reports TIMEOUT. With true, later runs on this instance return null. Does nothing
    * when no process is active.
    */
   public void abort(boolean shutdown)
   {
      synchronized (active)
      {
         if (active.get())
         {
            LOG.warn("Traceroute timeout.");
            pr.destroy();
            aborted = true;
            this.shutdown = shutdown;
         }
      }
   }

   /**
    * Traces host on a fresh instance with the two-minute default and returns only the
    * <br>-formatted log text.
    */
   public static String trace(String host) throws IOException
   {
      final TraceRoute t = new TraceRoute();
      final TraceRouteResult r = t.run(host);
      return r.getWmLogs();
   }
}
