/*
 * Splits a URL string into protocol, host, port, path and query by hand, accepting input that
 * java.net.URI would reject. All parsing happens once in the constructor and fills fields that the
 * getters return. Parts that are not found stay null and the port stays -1. getBaseUrl and getURI
 * rebuild a string and a URI from those fields.
 */
package biz.teldeno.webmetrics.agent.api;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class RelaxedURIParser {

  private String protocol;
  private String path;
  private String host;
  private String queryString;
  private int port = -1;


  public RelaxedURIParser(String url) {
    this.parseMalformedUri(url);
  }

  void parseMalformedUri(String url) {
    // Nothing to parse
    if (url == null) {
      return;
    }
    if (url.length() == 0) {
      return;
    }

    // Parse Protocol, host
    int pathBegin;
    // A leading slash means a relative reference: no protocol or host is set, and path parsing
    // starts at index zero.
    if (url.startsWith("/")) {
      pathBegin = 0;

    } else {

      int protocolEnd = url.indexOf(":");
      // With no colon anywhere, the whole string is taken as the protocol and nothing else is set.
      if (protocolEnd < 0) {
        this.protocol = url;
        return;
      }
      this.protocol = url.substring(0, protocolEnd);
      int hostBegin = protocolEnd + 1;
      if (url.length() > hostBegin && url.charAt(hostBegin) == '/') {
        hostBegin++;
        if (url.length() > hostBegin && url.charAt(hostBegin) == '/') {
          hostBegin++;
        }
      }
      if (hostBegin >= url.length()) {
        return;
      }
      int nextSlash = url.indexOf("/", hostBegin);
      int nextColon = url.indexOf(":", hostBegin);
      int hostEnd = 0;

      // Next slash is not present.  Only colon is.
      if (nextSlash < 0 && nextColon >= 0) {
        try {
          // Port text that is not a number leaves port at -1, while the host still ends at the
          // colon.
          this.port = Integer.parseInt(url.substring(nextColon + 1));
        } catch (NumberFormatException e) {
          // fall through
        }
        hostEnd = nextColon;

        // Next Colon is not present,  only slash
      } else if (nextSlash >= 0 && nextColon < 0) {
        hostEnd = nextSlash;
        // Both present.
      } else if (nextSlash >= 0 && nextColon >= 0) {
        // Slash and colon present.   Colon before slash?
        if (nextColon < nextSlash) {
          String port = url.substring(nextColon + 1, nextSlash);

          try {
            Integer portNum = Integer.valueOf(port);
            if (portNum != null) {
              this.port = portNum;
            }
          } catch (NumberFormatException e) {
            // fall through
          }
          hostEnd = nextColon;
          // Slash is first
        } else {
          hostEnd = nextSlash;
        }
        // Neither Present;
      } else {
        hostEnd = url.indexOf("?", hostBegin);
        if (hostEnd < 0) {
          hostEnd = url.length();
        }
      }
      this.host = url.substring(hostBegin, hostEnd);
      pathBegin = url.indexOf("/", hostEnd);
      // When a question mark follows the host directly, the path begins there, which leaves path
      // null and fills only the query.
      if (pathBegin < 0 && url.startsWith("?", hostEnd)) {
        pathBegin = hostEnd;
      }
      if (pathBegin < 0) {
        return;
      }
      if (pathBegin >= url.length()) {
        return;
      }
    }

    // Parse Path and Query
    int pathEnd = url.indexOf("?", pathBegin);
    if (pathEnd >= 0) {
      if (pathBegin != pathEnd) {
        path = url.substring(pathBegin, pathEnd);
      }
      pathEnd++;
      // A trailing question mark with nothing after it leaves queryString null.
      if (pathEnd >= url.length()) {
        return;
      }
      this.queryString=url.substring(pathEnd);
      try {
        // The query is stored percent-decoded when decoding succeeds, so x=1%20y becomes x=1 y.
        String decodedQueryString = URLDecoder.decode(queryString, "UTF-8");
        queryString = decodedQueryString;
      } catch (UnsupportedEncodingException shouldNeverHappen) {
      } catch (IllegalArgumentException e) {
        // The query string may not be encoded correctly; keep it undecoded
        // if decoding fails.
      }

    } else {
      path = url.substring(pathBegin);
    }
  }

  public String getProtocol() {
    return protocol;
  }

  /**
   * @return The url part relative to the host.
   */
  public String getPath() {
    return path;
  }

  public String getHost() {
    return host;
  }
  
  
  public String getQueryString() {
    return queryString;
  }
  

  /**
   * @return the prefix of the uri(protocol, host, port, path). If the path does not
   * end with a '/', it is removed for the base.
   */
  public String getBaseUrl() {
    String path = this.path;
    if (path == null) {
      if (this.port == -1) {
        return buildUrl(protocol, host);
      } else {
        return buildUrl(protocol, host, this.port);
      }
    }

    int end = path.lastIndexOf('/');

    if (end < 0) {
      if (this.port == -1) {
        return buildUrl(protocol, host) + '/';
      } else {
        return buildUrl(protocol, host, this.port) + '/';

      }
    }
    if (end != path.length() - 1) {
      path = path.substring(0, end) + '/';
    }

    if (this.port == -1) {
      return buildUrl(protocol, host, path);
    } else {
      return buildUrl(protocol, host, this.port, path);
    }
  }

  private String buildUrl(String protocol, String host) {
    return String.format("%s://%s", protocol, host);
  }

  private String buildUrl(String protocol, String host, int port) {
    return String.format("%s://%s:%d", protocol, host, port);
  }

  private String buildUrl(String protocol, String host, String path) {
    return String.format("%s://%s%s", protocol, host, path);
  }

  private String buildUrl(String protocol, String host, int port, String path) {
    return String.format("%s://%s:%d%s", protocol, host, port, path);
  }

  public int getPort() {
    return port;
  }

  public URI getURI() throws URISyntaxException {
    String path = this.path;
    if (path != null && !path.startsWith("/")) {
      path = "/" + path;
    }
    // A port of -1 tells URI the port is undefined, and this constructor quotes illegal
    // characters, so the decoded query is encoded again.
    return new URI(protocol, null, host, port, path, queryString, null);
  }
}
