// Stand-in for the VNC client library the desktop controller was written against (no registry serves it).
package com.browsermob.vnc;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the RFB protocol (versions 3.3, 3.7 and 3.8): the handshake with VNC
 * authentication, then pointer and key events.
 */
public class RfbProto {
    private static final int SECURITY_INVALID = 0;
    private static final int SECURITY_NONE = 1;
    private static final int SECURITY_VNC = 2;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private int serverMajor;
    private int serverMinor;
    private int minor;
    private int securityType;
    private int pointerMask;
    private boolean closed;

    public RfbProto(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Reads the server's ProtocolVersion, "RFB xxx.yyy\n".
     */
    public void readVersionMsg() throws IOException {
        byte[] b = new byte[12];
        in.readFully(b);
        String version = new String(b, StandardCharsets.US_ASCII);
        if (!version.startsWith("RFB ") || version.charAt(7) != '.' || b[11] != '\n') {
            throw new IOException("Not an RFB server: " + version.trim());
        }
        try {
            serverMajor = Integer.parseInt(version.substring(4, 7));
            serverMinor = Integer.parseInt(version.substring(8, 11));
        } catch (NumberFormatException e) {
            throw new IOException("Not an RFB server: " + version.trim());
        }
        if (serverMajor < 3) {
            throw new IOException("RFB server version " + serverMajor + "." + serverMinor + " is not supported");
        }
    }

    /**
     * Answers with the highest version both sides speak: 3.3, 3.7 or 3.8.
     */
    public void writeVersionMsg() throws IOException {
        if (serverMajor > 3 || serverMinor >= 8) {
            minor = 8;
        } else if (serverMinor == 7) {
            minor = 7;
        } else {
            minor = 3;
        }
        out.write(String.format("RFB 003.%03d\n", minor).getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Agrees on the security type (VNC authentication if offered, else none) and returns it.
     */
    public int negotiateSecurity() throws IOException {
        if (minor == 3) {
            securityType = in.readInt();
        } else {
            int count = in.readUnsignedByte();
            securityType = SECURITY_INVALID;
            for (int i = 0; i < count; i++) {
                int type = in.readUnsignedByte();
                if (type == SECURITY_VNC || (type == SECURITY_NONE && securityType != SECURITY_VNC)) {
                    securityType = type;
                }
            }
            if (count > 0 && securityType != SECURITY_INVALID) {
                out.writeByte(securityType);
                out.flush();
            }
        }
        if (securityType == SECURITY_INVALID) {
            throw new IOException("VNC server refused the connection: " + readString());
        }
        if (securityType != SECURITY_NONE && securityType != SECURITY_VNC) {
            throw new IOException("Unsupported VNC security type " + securityType);
        }
        return securityType;
    }

    /**
     * Answers the server's challenge with the password (VNC authentication), then reads the
     * security result. With security type none there is no challenge.
     */
    public void authenticateVNC(String password) throws IOException {
        if (securityType == SECURITY_VNC) {
            byte[] challenge = new byte[16];
            in.readFully(challenge);
            out.write(encryptChallenge(password, challenge));
            out.flush();
        } else if (minor < 8) {
            return; // before 3.8 no result follows security type none
        }
        int result = in.readInt();
        if (result != 0) {
            String reason = minor >= 8 ? readString() : "";
            throw new IOException("VNC authentication failed" + (reason.isEmpty() ? "" : ": " + reason));
        }
    }

    /**
     * DES-encrypts the 16-byte challenge with the password's first 8 bytes as the key, each key
     * byte's bits in reverse order, as RFB specifies.
     */
    static byte[] encryptChallenge(String password, byte[] challenge) throws IOException {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < pw.length; i++) {
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        }
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return des.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            throw new IOException("DES is not available", e);
        }
    }

    /**
     * ClientInit: asks to share the desktop with other clients.
     */
    public void writeClientInit() throws IOException {
        out.writeByte(1);
        out.flush();
    }

    /**
     * ServerInit: the framebuffer size, pixel format and desktop name (not kept: only input
     * events are sent).
     */
    public void readServerInit() throws IOException {
        in.readFully(new byte[2 + 2 + 16]);
        readString();
    }

    /**
     * PointerEvent: a press sets the event's button in the mask, a release clears it, any other
     * event moves the pointer with the buttons as they are.
     */
    public synchronized void writePointerEvent(MouseEvent e) throws IOException {
        int bit;
        switch (e.getButton()) {
            case MouseEvent.BUTTON2:
                bit = 2;
                break;
            case MouseEvent.BUTTON3:
                bit = 4;
                break;
            default:
                bit = 1;
        }
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            pointerMask |= bit;
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            pointerMask &= ~bit;
        }
        int x = Math.max(0, e.getX());
        int y = Math.max(0, e.getY());
        out.writeByte(5);
        out.writeByte(pointerMask);
        out.writeShort(x);
        out.writeShort(y);
        out.flush();
    }

    /**
     * KeyEvent: a press or release of the X keysym for the event's character or key.
     */
    public synchronized void writeKeyEvent(KeyEvent e) throws IOException {
        if (e.getID() != KeyEvent.KEY_PRESSED && e.getID() != KeyEvent.KEY_RELEASED) {
            return;
        }
        int keysym = keysym(e);
        if (keysym == 0) {
            throw new IOException("No keysym for key code " + e.getKeyCode());
        }
        out.writeByte(4);
        out.writeByte(e.getID() == KeyEvent.KEY_PRESSED ? 1 : 0);
        out.writeShort(0);
        out.writeInt(keysym);
        out.flush();
    }

    private static int keysym(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_SHIFT:
                return e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT ? 0xffe2 : 0xffe1;
            case KeyEvent.VK_ENTER:
                return 0xff0d;
            case KeyEvent.VK_TAB:
                return 0xff09;
            default:
                break;
        }
        char c = e.getKeyChar();
        // Latin-1 characters are their own keysyms
        if (c != KeyEvent.CHAR_UNDEFINED && c >= 0x20 && c <= 0xff && c != 0x7f) {
            return c;
        }
        return 0;
    }

    public synchronized boolean closed() {
        return closed;
    }

    public synchronized void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already gone
        }
    }

    private String readString() throws IOException {
        int length = in.readInt();
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
