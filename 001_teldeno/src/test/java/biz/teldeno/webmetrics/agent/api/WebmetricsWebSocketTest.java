package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.agent.HarWriter;
import biz.teldeno.webmetrics.har.Har;
import biz.teldeno.webmetrics.har.HarEntry;
import biz.teldeno.webmetrics.har.HarEntryWebSocketMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * test.openWebSocket(url) from a script against an echo peer (python3-websockets) that the test
 * starts on 127.0.0.1; the handshake and the messages are recorded on the step.
 */
public class WebmetricsWebSocketTest {
    /**
     * The default path=None lets the handler accept either one or two arguments, as different
     * websockets releases pass them.
     */
    private static final String ECHO = "import asyncio, sys, websockets\n"
        + "async def echo(ws, path=None):\n"
        + "    async for m in ws:\n"
        + "        await ws.send(m)\n"
        + "async def main():\n"
        + "    async with websockets.serve(echo, '127.0.0.1', int(sys.argv[1])):\n"
        + "        await asyncio.Future()\n"
        + "asyncio.run(main())\n";

    private final LocalServers servers = new LocalServers();

    @After
    public void stop() throws Exception {
        servers.stopAll();
    }

    @Test
    public void textAndBinaryMessagesEchoAndAreRecordedWithTheHandshake() throws Exception {
        // The port is picked before the process starts and handed to it as sys.argv[1].
        int port = LocalServers.freePort();
        servers.start(port, LocalServers.PYTHON, "-c", ECHO, String.valueOf(port));

        ScriptRunner runner = new ScriptRunner();
        // Each waitFor gives up after 5000 ms, and events must hold exactly one more entry after
        // each send, so every echo is checked on its own.
        TransactionImpl tx = runner.run("test.beginTransaction(); test.beginStep('websocket');"
            + "var events = [];"
            + "var ws = test.openWebSocket('ws://127.0.0.1:" + port + "/echo');"
            + "ws.onopen = function() { events.push('open'); };"
            + "ws.onmessage = function(m) { events.push(typeof m == 'string' ? 'text:' + m : 'binary:' + m.length); };"
            + "ws.onclose = function(code) { events.push('close:' + code); };"
            + "test.waitFor(function() { return ws.readyState == 1; }, 5000);"
            // the socket may have opened before the script set onopen
            + "if (events.length == 0) { events.push('open'); }"
            + "ws.send('hello');"
            + "test.waitFor(function() { return events.length == 2; }, 5000);"
            + "ws.send(new java.lang.String('abc').getBytes());"
            + "test.waitFor(function() { return events.length == 3; }, 5000);"
            + "ws.close();"
            + "test.waitFor(function() { return events.length == 4; }, 5000); test.assertEquals(3, ws.readyState);"
            + "test.assertEquals('open,text:hello,binary:3,close:1000', events.join(','));"
            + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());

        // the HAR (har.js) has the handshake as an entry holding the messages, each with its time
        Har har = HarWriter.getHar(tx, runner, true);
        // The messages are nested in the handshake entry, so the whole exchange is one entry.
        assertEquals(1, har.getLog().getEntries().size());
        HarEntry handshake = har.getLog().getEntries().get(0);
        assertEquals("ws://127.0.0.1:" + port + "/echo", handshake.getRequest().getUrl());
        assertEquals(101, handshake.getResponse().getStatus());
        // A non-zero id marks the entry as a WebSocket.
        assertTrue(handshake.getWebSocketId() != 0);
        // Worked sizes: "hello" is 5 + 2 + 4 = 11 sent and 5 + 2 = 7 received, and "abc" is 3 + 2
        // + 4 = 9 and 5. A close carries a 2-byte code, giving 2 + 2 + 4 = 8 and 4.
        List<String> messages = new ArrayList<String>();
        for (HarEntryWebSocketMessage m : handshake.getWebSocketMessages()) {
            // No message may be stamped before the handshake started.
            assertFalse(m.getAtDateTime().before(handshake.getStartedDateTime()));
            messages.add(m.getDirection() + " " + m.getType() + " " + m.getContent().getSize());
        }
        // sizes are whole frames: 2 header bytes (+4 mask bytes when sent) and the payload
        assertEquals("[outbound text 11, inbound text 7, outbound binary 9, inbound binary 5, outbound close 8, inbound close 4]",
            messages.toString());
    }
}
