package biz.teldeno.webmetrics.core.rhino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.ClassShutter;

public class CustomClassShutter implements ClassShutter
{
    private List<String> visible = Collections.synchronizedList(new ArrayList<String>());

    String[] defaultClasses = new String[]{
        "java.util",
        "java.lang",
        "java.net.URI",
        "org.apache.http",
    };

    public CustomClassShutter()
    {
        visible.addAll(Arrays.asList(defaultClasses));
    }

    public boolean visibleToScripts(String fullClassName)
    {
        for (String className : visible)
        {
            if (fullClassName.startsWith(className))
                return true;
        }
        return false;
    }

    public List<String> visibleClasses()
    {
        return visible;
    }

}
