/*
 * Declares an FTP session: connect in plain or TLS mode, log in, change directory, fetch files as
 * Bytes and quit.
 */
package biz.teldeno.wpm.api;

public interface Ftp {

    void connect(String server) throws Exception;

    void connect(String server, int port) throws Exception;

    void connectSSL(String server, boolean implicitTls) throws Exception;

    void connectSSL(String server, int port, boolean implicitTls) throws Exception;

    void login(String user, String password) throws Exception;

    /**
     * Unlike the other session calls, quit returns an int.
     */
    int quit() throws Exception;

    void cd(String dir) throws Exception;

    Bytes get(String file) throws Exception;

    void setBinary(boolean binary) throws Exception;

    void setActive(boolean active) throws Exception;

    String getLastResponse();

    void enableLogging();

}
