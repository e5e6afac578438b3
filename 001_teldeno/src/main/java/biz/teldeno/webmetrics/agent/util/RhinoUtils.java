/*
 * Reads typed options from a Rhino NativeObject. A null object or an absent property gives the
 * default; otherwise the value is converted, and map and array throw WebmetricsScriptException for
 * any other type.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.agent.api.WebmetricsScriptException;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class RhinoUtils {
	/**
	 * A value that is not a Boolean counts as true only if its string form is exactly "true", so
	 * the string "true" gives true and the number 1 gives false.
	 */
	public static boolean bool(NativeObject obj, String paramName, boolean defVal) {
		if (obj == null) {
			return defVal;
		}
		
		Object o = obj.get(paramName, null);
		if (Scriptable.NOT_FOUND.equals(o)) {
			return defVal;
		}
		
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		
		// A property holding null reads as false here.
		return "true".equals(String.valueOf(o));
	}
	
	/**
	 * Numbers given as JavaScript doubles such as 3.0 are truncated toward zero. A
	 * non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	public static int integer(NativeObject obj, String paramName, int defVal) {
		if (obj == null) {
			return defVal;
		}
		
		Object o = obj.get(paramName, null);
		if (Scriptable.NOT_FOUND.equals(o)) {
			return defVal;
		}
		
		if (o instanceof Integer) {
			return (Integer) o;
		}
		
		if (o instanceof Double) {
			return ((Double) o).intValue();
		}
		
		// Other values go through their string form: "3.9" is cut to "3" and gives 3, and "-2.5"
		// gives -2.
		String str = o.toString();
		int dotIdx = str.indexOf('.');
		if (dotIdx != -1) {
			//drop the fractional part
			str = str.substring(0, dotIdx);
		}
		
		return Integer.valueOf(str);
	}
	
	/**
	 * Returns the value's toString, so a Double 3.0 comes back as "3.0".
	 */
	public static String string(NativeObject obj, String paramName, String defVal) {
		if (obj == null) {
			return defVal;
		}
		
		Object o = obj.get(paramName, null);
		if (Scriptable.NOT_FOUND.equals(o)) {
			return defVal;
		}
		
		return o.toString();
	}
	
	public static NativeObject map(NativeObject obj, String paramName, NativeObject defVal) {
		if (obj == null) {
			return defVal;
		}
		
		Object o = obj.get(paramName, null);
		if (Scriptable.NOT_FOUND.equals(o)) {
			return defVal;
		}
		
		if (o instanceof NativeObject) {
			return (NativeObject) o;
		}
		
		throw new WebmetricsScriptException(paramName + " is not a NativeObject");
	}
	
	public static NativeArray array(NativeObject obj, String paramName, NativeArray defVal) {
		if (obj == null) {
			return defVal;
		}
		
		Object o = obj.get(paramName, null);
		if (Scriptable.NOT_FOUND.equals(o)) {
			return defVal;
		}
		
		if (o instanceof NativeArray) {
			return (NativeArray) o;
		}
		
		throw new WebmetricsScriptException(paramName + " is not a NativeArray");
	}
}
