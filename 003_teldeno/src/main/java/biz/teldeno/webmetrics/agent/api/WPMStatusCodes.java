/*
 * Maps the agent's own numeric failure codes to short reason phrases through a static table filled
 * once at class load. Network and socket failures use 901 to 914, unexpected errors 998, and
 * negative codes mark special conditions such as the unset sentinel. Lookups go through get or its
 * alias getReasonPhrase.
 */
package biz.teldeno.webmetrics.agent.api;

import java.util.HashMap;
import java.util.Map;

public class WPMStatusCodes {
  public static final int UNKNOWN_HOST = 901;
  public static final int CONNECTION_TIMEOUT = 902;
  public static final int CONNECTION_REFUSED = 903;
  public static final int TRANSACTION_ENDED = 904;
  public static final int CLIENT_CLOSED = 905;
  public static final int SOCKET_CLOSED = 906;
  public static final int INVALID_HTTP_RESPONSE = 907;
  public static final int SOCKET_RESET = 908;
  public static final int SOCKET_TIMEOUT = 909;
  public static final int SSL_HANDSHAKE_FAILURE = 910;
  public static final int BAD_URI = 911;
  public static final int NO_ROUTE_TO_HOST = 912;
  public static final int HEADERS_TOO_LARGE = 913;
  public static final int NETWORK_UNREACHABLE = 914;
  public static final int UNEXPECTED_ERROR = 998;
  public static final int SENTINEL = -999;
  public static final int INFAMOUS_MINUS_998 = -998;
  public static final int ABUSE_DETECTED = -666;

  /**
   * Only the static block writes to this map, so after class loading it is only read.
   */
  private static final Map<Integer, String> CODES = new HashMap<Integer, String>();
  static {
    CODES.put(UNKNOWN_HOST, "Unknown Host");
    CODES.put(CONNECTION_TIMEOUT, "Connection timeout");
    CODES.put(CONNECTION_REFUSED, "Connection refused");
    CODES.put(TRANSACTION_ENDED, "Transaction ended");
    CODES.put(CLIENT_CLOSED, "Client socket closed");
    CODES.put(SOCKET_CLOSED, "Socket closed");
    CODES.put(UNEXPECTED_ERROR, "Unexpected error");
    CODES.put(ABUSE_DETECTED, "Abuse detected");
    CODES.put(INVALID_HTTP_RESPONSE, "Invalid HTTP response");
    CODES.put(SOCKET_RESET, "Socket reset");
    CODES.put(SOCKET_TIMEOUT, "Socket timeout");
    CODES.put(SSL_HANDSHAKE_FAILURE, "SSL handshake failure");
    CODES.put(BAD_URI, "Bad URI");
    CODES.put(NO_ROUTE_TO_HOST, "No route to host");
    CODES.put(HEADERS_TOO_LARGE, "Headers too large");
    CODES.put(NETWORK_UNREACHABLE, "Network unreachable");
    CODES.put(SENTINEL, "<Unset>");
  }
  public static String get(int code) {
    // Returns null for any code with no entry, such as an ordinary HTTP status like 404, or
    // INFAMOUS_MINUS_998, which the table never adds.
    return CODES.get(code);
  }

  public static String getReasonPhrase(int code) {
    return get(code);
  }
}
