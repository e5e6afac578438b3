/*
 * Immutable record of one script stack frame, holding its file, function and line number, which
 * toJson writes as a JSON object.
 */
package biz.teldeno.webmetrics.agent.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WPMScriptStackElement implements Serializable {

  private static final long serialVersionUID = -3646565109641478709L;

  private final String fileName;

  public final String functionName;

  public final int lineNumber;

  public WPMScriptStackElement(String fileName,String functionName,int lineNumber) {
    this.fileName = fileName;
    this.functionName = functionName;
    this.lineNumber  = lineNumber;
  }

  public String getFileName() {
    return fileName;
  }

  public String getFunctionName() {
    return functionName;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public JSONObject toJson() throws JSONException {
     JSONObject jo = new JSONObject();
     // The JSON keys differ from the field names: functionName becomes function and lineNumber
     // becomes line.
     jo.put("function", functionName);
     jo.put("line",  lineNumber);
     jo.put("file", fileName);

     return jo;
  }
}
