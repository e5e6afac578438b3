/*
 * Drives the local desktop by sending pointer and key events over an RFB (VNC) connection that the
 * constructor opens to localhost and authenticates. Keys are looked up in a static table that maps
 * each supported character, and also its decimal code written as a backslash plus digits, to a key
 * code, a char and a shift flag. Every event write after construction goes through one fair lock,
 * so caller threads and the wiggle thread never interleave their events. On non-Windows hosts, the
 * wiggle thread nudges the pointer once a second while wiggling is on. typeKeys sends a string one
 * character at a time through keyPress, pausing through the control between characters, and
 * close() stops the wiggle and closes the connection.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.ThreadUtils;
import biz.teldeno.wpm.api.DesktopController;

import com.browsermob.vnc.DummyComponent;
import com.browsermob.vnc.RfbProto;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Desktop controller which drives the local desktop through the RFB (VNC) protocol,
 * using the RfbProto class.
 */
public class WebmetricsDesktopController implements DesktopController {
    private final static Log LOG = new Log(WebmetricsDesktopController.class);
	
	/**
	 * Filled once by the static block and map(), and read by keyPress. Keys are a single character
	 * or "\" plus its decimal code, e.g. "a" and "\97" both give key code 65, char 'a', no shift.
	 */
	private static Map<String, Mapping> mappings = new Hashtable<String, Mapping>();
    /**
     * Sent during VNC authentication in the constructor; the Os.isWin check picks this one or
     * UNIX_PASSWORD.
     */
    public final static String WINDOWS_PASSWORD="<WINDOWS_VNC_PASSWORD>";
    public final static String UNIX_PASSWORD="<UNIX_VNC_PASSWORD>";
	static {

		// map letters
		for(int i = 0; i < 26; i++) {
			// Example for i = 0: 'a' and 'A' both get key code 65. The uppercase entries set
			// shift, so keyPress holds shift around the key.
			char lowercase = (char)(97 + i);
			char uppercase = (char)(65 + i);
			int keyCode = 65 + i;
			
			mappings.put(String.valueOf(lowercase), new Mapping(keyCode, lowercase));
			mappings.put(String.valueOf(uppercase), new Mapping(keyCode, uppercase, true));
			
			// to be able to pass numeric decimal character codes in the format "\nn" where nn is a number
			mappings.put(("\\" + (97 + i)), new Mapping(keyCode, lowercase));
			mappings.put(("\\" + (65 + i)), new Mapping(keyCode, uppercase, true));
		}
		
		// map numbers
		for(int i = 0; i < 10; i++) {
			// Digits use their own ASCII codes as key codes and never use shift, e.g. i = 3 gives
			// '3' with key code 51, stored under "3" and "\51".
			char digit = (char)(48+i);
			
			int keyCode = 48 + i;
			mappings.put(String.valueOf(digit), new Mapping(keyCode, digit));
			
			// to be able to pass numeric decimal character codes in the format "\nn" where nn is a number
			mappings.put(("\\" + (48 + i)), new Mapping(keyCode, digit));
		}

		//map special characters
		map(9, '\t', KeyEvent.VK_TAB, false);
		map(13, '\n', KeyEvent.VK_ENTER, false);
		
		// Each call stores one Mapping under the character and under "\" plus the given code, e.g.
		// map(33, '!', ...) adds "!" and "\33", both pressed with shift.
		map(32, ' ', KeyEvent.VK_SPACE, false);
		map(33, '!', KeyEvent.VK_EXCLAMATION_MARK, true);
		map(34, '\"', KeyEvent.VK_QUOTEDBL, true);
		map(35, '#', KeyEvent.VK_NUMBER_SIGN, true);
		map(36, '$', KeyEvent.VK_DOLLAR, false);
		map(38, '&', KeyEvent.VK_AMPERSAND, true);
		map(39, '\'', KeyEvent.VK_BACK_SLASH, false);
		map(40, '(', KeyEvent.VK_LEFT_PARENTHESIS, true);
		map(41, ')', KeyEvent.VK_RIGHT_PARENTHESIS, true);
		map(42, '*', KeyEvent.VK_ASTERISK, true);
		map(43, '+', KeyEvent.VK_PLUS, true);
		map(44, ',', KeyEvent.VK_COMMA, false);
		map(45, '-', KeyEvent.VK_MINUS, false);
		map(46, '.', KeyEvent.VK_PERIOD, false);
		map(47, '/', KeyEvent.VK_SLASH, false);
		
		map(58, ':', KeyEvent.VK_COLON, true);
		map(59, ';', KeyEvent.VK_SEMICOLON, false);
		map(61, '=', KeyEvent.VK_EQUALS, false);
		map(64, '@', KeyEvent.VK_AT, true);
        
		map(91, '[', KeyEvent.VK_OPEN_BRACKET, false);
		map(92, '\\', KeyEvent.VK_BACK_SLASH, false);
		map(93, ']', KeyEvent.VK_CLOSE_BRACKET, false);
		map(94, '^', KeyEvent.VK_CIRCUMFLEX, true);
		map(95, '_', KeyEvent.VK_UNDERSCORE, true);
	}

	/**
	 * Registers one character under two keys, its literal string and a backslash followed by
	 * asciiDecCode, both holding the same key code, char and shift flag.
	 */
	private static void map(int asciiDecCode, char c, int vk, boolean shift) {

		// to be able to pass numeric decimal character codes in the format "\nn" where nn is a number
		mappings.put(("\\" + asciiDecCode), new Mapping(vk, c, shift));
		
		mappings.put(String.valueOf(c), new Mapping(vk, c, shift));
	}

	private WebmetricsControl control;
	/**
	 * Stays null on Windows, where no wiggle thread is started, and is reset to null by close().
	 */
	private Thread wiggleThread = null;
	private RfbProto rfb;
	/**
	 * Read every second by the wiggle thread to decide whether to move the pointer, and also to
	 * decide whether to log its errors.
	 */
	private boolean wiggleOn = false;
		
	/**
	 * Fair lock around every use of rfb after construction. A click's press and release, or a key
	 * with its shift, are each written in one hold, so a wiggle move cannot land between them.
	 */
	private ReentrantLock rfbLock = new ReentrantLock(true);
	
	/**
	 * Key event data for one lookup key; the two-argument constructor leaves shift false.
	 */
	private static class Mapping {

		int keyCode;
		char keyChar;
		private boolean shift;

		public Mapping(int keyCode, char keyChar) {
			this.keyCode = keyCode;
			this.keyChar = keyChar;
		}

		public Mapping(int keyCode, char keyChar, boolean shift) {
			this.keyCode = keyCode;
			this.keyChar = keyChar;
			this.shift = shift;
		}

	}

    /**
     * Performs the RFB handshake in protocol order: version exchange, security negotiation, VNC
     * authentication, client init, then server init. Any failure propagates as an exception before
     * the wiggle thread exists.
     */
    public WebmetricsDesktopController(int display, WebmetricsControl control) throws Exception {
    	this.control = control;
    	
    	// for windows display has to be ignored => vncservice is allocated to port 5900 there only
    	int vncPortAdd = display;
    	// Example: display 2 connects to port 5902 on other systems, but on Windows always to
    	// 5900.
    	if(Os.isWin == true) {
    		vncPortAdd = 0;
    	} 
    	
        rfb = new RfbProto("localhost", 5900 + vncPortAdd);
        rfb.readVersionMsg();
        rfb.writeVersionMsg();
        rfb.negotiateSecurity();

        if(Os.isWin == true) {
            rfb.authenticateVNC(WINDOWS_PASSWORD);
        } else {
            rfb.authenticateVNC(UNIX_PASSWORD);
        }
        
        rfb.writeClientInit();
        rfb.readServerInit();

        //kick off the wiggle thread, only for non-windows env
        if (!Os.isWin) {
            // While wiggleOn is set, alternates the pointer between (500, 500) and (525, 525) once
            // a second; while it is off, the loop only sleeps.
            wiggleThread = new Thread(new Runnable() {
                public void run() {
                    boolean flip = false;
                    while (true) {
                        try {
                            while (true) {
                                if (wiggleOn) {
                                    if (flip) {
                                        mouseMove(500, 500);
                                    } else {
                                        mouseMove(525, 525);
                                    }
                                    flip = !flip;
                                }
                                // An interrupt during this sleep raises InterruptedException,
                                // which ends the thread; close() relies on this to stop it.
                                Thread.sleep(1000);
                            }
                        }
                        catch (InterruptedException e) {
                            // interrupted by close()
                            return;
                        }
                        catch (Exception e) {
                            // Any other exception restarts the outer loop with the current flip
                            // state, and it is logged only while wiggling is on.
                            if (wiggleOn) {
                                LOG.severe("Unexpected problem in wiggle thread", e);
                            }
                        }
                    }
                }
            }, "Desktop Controller Wiggle");
            wiggleThread.start();
        }
    }

    public void setWiggle(boolean wiggleOn) {
        this.wiggleOn = wiggleOn;
    }

    /**
     * Sends one MOUSE_MOVED pointer event to (x, y) under the lock; a failure is logged and the
     * result of LOG.severeAndRethrow is thrown.
     */
    private void mouseMove(int x, int y) {
    	try {
	    	rfbLock.lock();
	        rfb.writePointerEvent(new MouseEvent(new DummyComponent(), MouseEvent.MOUSE_MOVED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    	}
    	catch(Exception e) {
    		throw LOG.severeAndRethrow("Problem moving mouse", e);
    	}
    	finally {
    		rfbLock.unlock();
    	}
    }

    /**
     * Presses and releases button 1 at (x, y) 10 ms apart, both inside one lock hold so no other
     * event splits them.
     */
    public void click(int x, int y) throws IOException {
    	try {
	    	rfbLock.lock();
	    	
	        rfb.writePointerEvent(new MouseEvent(new DummyComponent(), MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	        ThreadUtils.sleep(TimeUnit.MILLISECONDS, 10);
	        rfb.writePointerEvent(new MouseEvent(new DummyComponent(), MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    	}
    	catch(Exception e) {
    		throw LOG.severeAndRethrow("Problem clicking", e);
    	}
    	finally {
    		rfbLock.unlock();
    	}
    }

    public void keyPress(String keycode) throws IOException {
        // An unknown key fails here, before the lock is taken and before any event is sent.
        Mapping mapping = mappings.get(keycode);
        if (mapping == null) {
            throw new RuntimeException("No key mapping for keycode " + keycode + " found!");
        }
        
        try {
	    	rfbLock.lock();
	    	int modifiers = 0;	    	
            // With shift, the sequence is: shift down, 10 ms, key down and up with modifiers 1
            // (the shift mask), 10 ms, shift up. E.g. "A" sends shift down, key 65 down and up,
            // shift up.
            if (mapping.shift) {
                // hold shift down around the key press
                rfb.writeKeyEvent(new KeyEvent(new DummyComponent(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, 2));
                ThreadUtils.sleep(TimeUnit.MILLISECONDS, 10);
                modifiers = 1;
            }
            
            rfb.writeKeyEvent(new KeyEvent(new DummyComponent(), KeyEvent.KEY_PRESSED, 0l, modifiers, mapping.keyCode, mapping.keyChar, 1));
            ThreadUtils.sleep(TimeUnit.MILLISECONDS, 10);
            rfb.writeKeyEvent(new KeyEvent(new DummyComponent(), KeyEvent.KEY_RELEASED, 0l, modifiers, mapping.keyCode, mapping.keyChar, 1));
            if (mapping.shift) {
                ThreadUtils.sleep(TimeUnit.MILLISECONDS, 10);
                rfb.writeKeyEvent(new KeyEvent(new DummyComponent(), KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, 2));
            }
    		
            LOG.info("keyPress() => code: %d, char: %s, shift active: %b", mapping.keyCode, mapping.keyChar, mapping.shift);
        }
    	catch(Exception e) {
    		throw LOG.severeAndRethrow("Problem pressing key %s", e, keycode);
    	}
    	finally {
    		rfbLock.unlock();
    	}
    }

    /**
     * Each character becomes its own one-character lookup key, so the "\nn" forms can only be
     * reached through keyPress. A character with no mapping throws and stops typing partway.
     */
    @Override
    public void typeKeys(String string) throws IOException {
	    int length = string.length();
        for ( int i=0; i < length; i++ ) {
            keyPress(String.valueOf(string.charAt(i)));
            if (i < length) {
                pauseForSpeed();
            }
        }
    }

    /**
     * Clears wiggleOn first so the wiggle thread stops sending moves. It then closes rfb under the
     * lock when rfb.closed() reports it still open, and interrupts the wiggle thread so that its
     * sleep ends it.
     */
    public void close() {
        wiggleOn = false;
        
        try {
        	rfbLock.lock();
			if (!rfb.closed()) {
			    rfb.close();
			}
        } 
		finally {
			rfbLock.unlock();
		}

        if (wiggleThread != null) {
    		wiggleThread.interrupt();
            wiggleThread = null;
        }
    }
    
    /**
     * Pause in milliseconds between typed characters; 0 or less disables the pause.
     */
    private static long SPEED = 50L;
    
    private void pauseForSpeed() {
		if (SPEED > 0) {
			try {
				control.pause(SPEED);
			} catch (InterruptedException e1) {
				// The interrupt flag is set again so callers can see it, while typing goes on.
				Thread.currentThread().interrupt(); // restore
			}
		}
	}
}
