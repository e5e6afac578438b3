/*
 * Reads an optional boolean option from a Rhino script object and falls back to a default when the
 * property is absent.
 */
package biz.teldeno.webmetrics.agent.util;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class RhinoUtils
{
    public static boolean bool(NativeObject obj, String paramName, boolean defVal)
    {
       Object o = obj.get(paramName, null);

       if (Scriptable.NOT_FOUND.equals(o))
          return defVal;
       // Any value that is not a Boolean counts as true only when its string form is exactly
       // "true", so "TRUE" or 1 read as false.
       if (o instanceof Boolean)
          return ((Boolean) o).booleanValue();

       // A property holding null reads as false here.
       return "true".equals(String.valueOf(o));
    }


}
