package biz.teldeno.wpm.api;

import java.io.IOException;

/**
 * A line reader over a script data file that can also return checksums and encodings of its
 * contents.
 */
public interface DataFile {

    /**
     * Read the next line of text from the file.
     * @return the next line of text.
     * @throws IOException
     */
    String readLine() throws IOException;

    /**
     * Read and return whole contents of the file.
     *
     * @return the contents of the whole file.
     * @throws IOException
     */
    String readContents() throws IOException;

    /**
     * If the file is open or not.
     * @return If the file is open.
     */
    boolean isOpen();

    /**
     * Close the file.
     * @throws IOException
     */
    void close() throws IOException;

    /**
     * @return md5 checksum of this file.
     */
    String md5();

    /**
     * @return a Bytes object or a String.
     */
    Object md5(boolean raw);

    /**
     * @return a Base64 encoded string
     */
    String base64();
}
