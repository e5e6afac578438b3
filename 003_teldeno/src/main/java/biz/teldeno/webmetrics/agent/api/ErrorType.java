/*
 * Enumerates the failure kinds that can be reported, each paired with a lowercase hyphenated code.
 * Jackson serializes a constant through the @JsonValue method code, so JSON carries the code
 * string rather than the constant name, and None carries an empty code.
 */
package biz.teldeno.webmetrics.agent.api;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * Registry for error types
 */
public enum ErrorType {
  None(""),

  ScriptTimeout("script-timeout"),
  UserScriptTimeout("user-script-timeout"),
  ScriptStopped("script-stopped"),
  ScriptException("script-exception"),
  StepTimeout("step-timeout"),
  FileDownload("file-download"),
  InternalException("internal-exception"),
  NetworkError("network-error"),
  ConnectionTimeOut("connection-timeout"),
  NullRequest("null-request"),
  LookupFailed("lookup-failed"),
  HostNotFound("host-not-found"),
  TypeNotFound("type-not-found"),
  ParseError("parse-error"),
  NonAuthoritative("non-authoritative"),
  NonExistentDomain("non-existent-domain"),
  NonExistentResourceRecordSet("non-existent-resource-record-set"),
  NameTooLongException("name-too-long-exception"),
  InterruptedIOException("interrupted-io-exception"),
  QueryResponseMismatch("query-response-mismatch"),
  BadResponse("bad-response"),
  UnknownHostException("unknown-host-exception"),
  UnknownHostNameServerException("unknown-host-name-server-exception")
  ;

  /**
   * Renaming a constant leaves the JSON unchanged, but editing a code string alters what is
   * written.
   */
  ErrorType(String code) {
    this.code = code;
  }

  private String code;

  @JsonValue
  public String code() {
    return code;
  }
}
