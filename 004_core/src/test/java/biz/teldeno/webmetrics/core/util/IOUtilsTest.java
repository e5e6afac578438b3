package biz.teldeno.webmetrics.core.util;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class IOUtilsTest
{
    @Test(expected = IOException.class)
    public void missingResourceRaisesIOException() throws IOException
    {
        // getResourceAsStream returns null for this path, and readFully is expected to turn that
        // into an IOException.
        InputStream missing = IOUtilsTest.class.getResourceAsStream("/no/such/resource.js");
        IOUtils.readFully(missing);
    }
}
