// Stand-in for the VNC client library the desktop controller was written against (no registry serves it).
package com.browsermob.vnc;

import java.awt.Component;

/**
 * A component that is never shown: the source of the mouse and key events handed to RfbProto.
 */
public class DummyComponent extends Component {
    private static final long serialVersionUID = 1L;
}
