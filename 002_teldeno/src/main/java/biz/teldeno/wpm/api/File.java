/*
 * A script-facing file that can be read line by line or whole, closed, and hashed or
 * Base64-encoded in the same way as Bytes.
 */
package biz.teldeno.wpm.api;

import java.io.IOException;

public interface File {

    String readLine() throws IOException;
    String readContents() throws IOException;
    boolean isOpen();
    void close() throws IOException;

    String md5();
    Object md5(boolean base64encode);

    String base64();
}
