/*
 * Maps URLs to response codes through an ordered list of case-insensitive regular expressions,
 * where the first pattern matching the whole URL decides. responseCode works in two modes:
 * normally it returns the matched pattern's code, but once a non-whitelisted code is set, matching
 * URLs yield -1 and all others yield that code. isPresent reports only whether any pattern
 * matches.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlRegexResponseList
{
   private static final Log LOG = new Log(UrlRegexResponseList.class);

   /**
    * Copy-on-write, so lookups can iterate while other threads add or clear entries.
    */
   private List<UrlRegexResponse> patterns = new CopyOnWriteArrayList<UrlRegexResponse>();
   /**
    * -1 means whitelist mode is off.
    */
   private int nonWhitelistedCode = -1;

   /**
    * All patterns are compiled before any is added, so an invalid regex throws and leaves the list
    * unchanged.
    */
   public void addAll(String[] patterns, int responseCode)
   {
      ArrayList<UrlRegexResponse> newEntries= new ArrayList<UrlRegexResponse>(patterns.length);
      for (String pattern : patterns)
      {
         UrlRegexResponse newEntry = new UrlRegexResponse(pattern, responseCode);
         newEntries.add(newEntry);
      }
      this.patterns.addAll(newEntries);
   }

   public void add(String pattern, int responseCode)
   {
      final UrlRegexResponse newEntry = new UrlRegexResponse(pattern, responseCode);
      patterns.add(newEntry);
   }

   public int getNonWhitelistedCode()
   {
      return nonWhitelistedCode;
   }

   public void setNonWhitelistedCode(int responseCode)
   {
      nonWhitelistedCode = responseCode;
   }

   /**
    * Example with ".*\.css" mapped to 404: "/a.CSS" gives 404 and "/a.js" gives -1. After
    * setNonWhitelistedCode(503), "/a.css" gives -1 and "/a.js" gives 503.
    */
   public int responseCode(String url)
   {
      int mockCode = -1;
      boolean matched = false;

      for (UrlRegexResponse entry : patterns)
      {
         if (entry.match(url))
         {
            mockCode = entry.responseCode();
            matched = true;
            break;
         }
      }

      if (nonWhitelistedCode != -1)
      {
         return matched ? -1 : nonWhitelistedCode;
      }
      else
      {
         return mockCode;
      }
   }

   public boolean isPresent(String url)
   {
      boolean matched = false;

      for (UrlRegexResponse entry : patterns)
      {
         if (entry.match(url))
         {
            matched = true;
            break;
         }
      }

      return matched;
   }

   public void clear()
   {
      patterns.clear();
   }

   private class UrlRegexResponse
   {
      /**
       * One Matcher per entry is reused for every URL, which is why match is synchronized.
       */
      private Matcher regex;
      private int responseCode;

      private UrlRegexResponse(String regex, int responseCode)
      {
         this.regex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher("Example Co.");
         this.responseCode = responseCode;
      }

      public synchronized boolean match(String url)
      {
         // reset replaces the matcher's initial input with url, and matches() requires the whole
         // URL to fit the pattern.
         return regex.reset(url).matches();
      }

      public int responseCode()
      {
         return responseCode;
      }
   }
}
