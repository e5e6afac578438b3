/*
 * Decides which Java classes Rhino scripts may use. A name is refused if it is in the hidden set,
 * and otherwise allowed when it starts with any entry in the visible list, so the hidden checks
 * override the broad java.lang prefix.
 */
package biz.teldeno.webmetrics.core.rhino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.ClassShutter;

public class CustomClassShutter implements ClassShutter
{
    /**
     * visibleClasses hands out this same list, so entries that callers add widen access at once.
     */
    private List<String> visible = Collections.synchronizedList(new ArrayList<String>());

    String[] defaultClasses = new String[]{
        "java.util",
        "java.lang",
        "java.net.URI",
        "org.apache.http",
    };

    /**
     * Used as a prefix, java.lang.Process also covers ProcessBuilder.
     */
    private static final String[] hiddenPrefixes = new String[]{
        "java.lang.Process",
        "java.lang.reflect.",
        "java.lang.invoke.",
    };

    public CustomClassShutter()
    {
        visible.addAll(Arrays.asList(defaultClasses));
    }

    public boolean visibleToScripts(String fullClassName)
    {
        if (isHidden(fullClassName))
            return false;
        for (String className : visible)
        {
            // This is a plain prefix test, so java.util also admits java.util.concurrent classes.
            if (fullClassName.startsWith(className))
                return true;
        }
        return false;
    }

    private static boolean isHidden(String fullClassName)
    {
        // Runtime by its whole name, so that RuntimeException stays visible.
        if (fullClassName.equals("java.lang.Class") || fullClassName.equals("java.lang.ClassLoader")
                || fullClassName.equals("java.lang.Runtime"))
            return true;
        for (String prefix : hiddenPrefixes)
        {
            if (fullClassName.startsWith(prefix))
                return true;
        }
        return false;
    }

    public List<String> visibleClasses()
    {
        return visible;
    }

}
