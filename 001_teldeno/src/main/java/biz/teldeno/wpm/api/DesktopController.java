/*
 * Declares mouse clicks at screen coordinates and keyboard input; the input calls may throw
 * IOException.
 */
package biz.teldeno.wpm.api;

import java.io.IOException;

public interface DesktopController {

    void click(int x, int y) throws IOException;

    void keyPress(String keys) throws IOException;

    void typeKeys(String keys) throws IOException;

    void setWiggle(boolean enabled);

    void close();

}
