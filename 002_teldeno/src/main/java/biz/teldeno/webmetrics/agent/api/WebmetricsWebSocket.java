/*
 * Adapts a Java-WebSocket client to the scripting-facing WebSocket interface: scripts register
 * Rhino functions as onopen, onmessage, onclose, onerror and onhandshake handlers, and the library
 * callbacks invoke them. connect creates one step object that stands for the handshake; the
 * handshake callbacks then fill in its request headers, response headers and status, and the
 * timing callbacks fill in its connect, send, wait and receive times and byte counts. Each later
 * frame becomes a message record on that same object, and its bytes are added to the active step
 * and transaction totals. With no active step set, nothing is added to a step and no byte totals
 * are summed.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebSocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.java_websocket.WebSocketClient;
import org.java_websocket.WebSocketListener;
import org.java_websocket.exeptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public class WebmetricsWebSocket extends WebSocketClient implements
		WebSocket {
	private static final Log LOG = new Log(WebmetricsWebSocket.class);
	/**
	 * Created in connect. The timing and handshake callbacks dereference it, so they depend on
	 * connect having run first.
	 */
	private BaseTransactionStepObject mHandshakeObj = null;
	private BaseTransaction mActiveTransaction = null;
	private BaseTransactionStep mActiveStep = null;
	private NativeFunction mOnmessageHandler = null;
	private NativeFunction mOnopenHandler = null;
	private NativeFunction mOncloseHandler = null;
	private NativeFunction mOnerrorHandler = null;
	private NativeFunction mOnhandshakeHandler = null;
	/**
	 * Holds the end time of the handshake send, so the handshake receive can compute time to first
	 * byte. It is reset to null after that.
	 */
	private Date mHandshakeWaitTimer = null;
	
	static {
		// Turns off the library's debug output for all connections in this JVM.
		org.java_websocket.WebSocket.DEBUG = false;
	}
	
	/**
	 * Only parses the URL, which may throw URISyntaxException; no connection is made until
	 * connect.
	 */
	public WebmetricsWebSocket(String url) throws URISyntaxException {
		super(new URI(url));
	}
	
	@Override
	public String getUrl() {
		return getURI().toString();
	}

	@Override
	public int getReadyState() {
		return super.getReadyState();
	}

	@Override
	public long getBufferedAmount() {
		return super.getBufferedAmount();
	}

	@Override
	public String getExtensions() {
		// TODO: unknown how to get WebSocket extensions
		
		return "";
	}

	@Override
	public String getProtocol() {
		// TODO: unknown how to get WebSocket sub-protocol name
		
		return "";
	}

	@Override
	public void send(String data) {
		// Both failures are logged and rethrown as WebmetricsScriptException, so script code sees
		// a single exception type whether the send was interrupted or the socket is not yet open.
		try {
			super.send(data);
		} catch (InterruptedException e) {
			LOG.warn(e.getMessage());
			throw new WebmetricsScriptException(e.getMessage());
		} catch (NotYetConnectedException e) {
			LOG.warn(e.getMessage());
			throw new WebmetricsScriptException(e.getMessage());
		}
	}

	@Override
	public void send(byte[] data) {
		try {
			super.send(data);
		} catch (InterruptedException e) {
			LOG.warn(e.getMessage());
			throw new WebmetricsScriptException(e.getMessage());
		} catch (NotYetConnectedException e) {
			LOG.warn(e.getMessage());
			throw new WebmetricsScriptException(e.getMessage());
		}
	}
	
	// code and reason are not passed on; the connection is simply closed
	@Override
	public void close(short code, String reason) {
		super.close();
	}

	@Override
	public void close(short code) {
		super.close();
	}

	@Override
	public void close(String reason) {
		super.close();
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void setOnmessage(NativeFunction onmessageHandler) {
		this.mOnmessageHandler = onmessageHandler;
	}
	
	@Override
	public NativeFunction getOnmessage() {
		return this.mOnmessageHandler;
	}

	@Override
	public void onMessage(String message) {
		LOG.debug("onMessage('%s')", message);
		// The text is passed as the single handler argument; with no handler set, nothing runs.
		callNativeEventHandler(this.mOnmessageHandler, new Object[]{message});
	}
	
	@Override
	public void onMessage(ByteBuffer bytes) {
		LOG.debug("onMessage('%s')", bytes);
		callNativeEventHandler(this.mOnmessageHandler, new Object[]{bytes});
	}

	@Override
	public void setOnopen(NativeFunction onopenHandler) {
		this.mOnopenHandler = onopenHandler;
	}
	
	@Override
	public NativeFunction getOnopen() {
		return this.mOnopenHandler;
	}
	
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// Response headers from the handshake are only logged at debug level, and the open handler
		// is called with no arguments.
		Iterator<String> i = handshakedata.iterateHttpFields();
		
		LOG.debug("onOpen()");
		while (i.hasNext()) {
			String f = i.next();
			LOG.debug("HTTP header: '%s=%s'", f, handshakedata.getFieldValue(f));
		}
		
		callNativeEventHandler(this.mOnopenHandler, new Object[]{});
	}

	@Override
	public void setOnclose(NativeFunction oncloseHandler) {
		this.mOncloseHandler = oncloseHandler;
	}
	
	@Override
	public NativeFunction getOnclose() {
		return this.mOncloseHandler;
	}
	
	@Override
	public void onClose(int code, String reason, boolean remote) {
		// A null reason becomes "none", so the close handler always receives a string together
		// with the code and the remote flag.
		reason = null != reason ? reason : "none";
		LOG.debug("onClose(%d, '%s', %s)", code, reason, String.valueOf(remote));
		callNativeEventHandler(this.mOncloseHandler, new Object[]{code, reason, remote});
	}

	@Override
	public void setOnerror(NativeFunction onerrorHandler) {
		this.mOnerrorHandler = onerrorHandler;
	}
	
	@Override
	public NativeFunction getOnerror() {
		return this.mOnerrorHandler;
	}
	
	@Override
	public void onError(Exception e) {
		LOG.warn("onError('%s')", e.toString());
		// The exception object itself is passed to the script's error handler.
		callNativeEventHandler(this.mOnerrorHandler, new Object[]{e});
	}

	@Override
	public void setOnhandshake(NativeFunction onhandshakeHandler) {
		this.mOnhandshakeHandler = onhandshakeHandler;
	}
	
	@Override
	public NativeFunction getOnhandshake() {
		return this.mOnhandshakeHandler;
	}
	
	/**
	 * Whatever the handshake handler returns is used as extra request headers. A result that is
	 * not a NativeObject, including null when no handler is set, becomes an empty object, so no
	 * headers are added.
	 */
	private NativeObject onHandshake() {
		LOG.debug("onHandshake()");
		Object result = callNativeEventHandler(this.mOnhandshakeHandler, new Object[]{});
		
		return (result instanceof NativeObject) ? (NativeObject)result : new NativeObject();
	}
	
	/**
	 * Enters a Rhino context from the global factory on the current thread and calls the function
	 * with a fresh ImporterTopLevel as scope and the function's parent scope as this. It returns
	 * the function's result, or null when no handler is set.
	 */
	private static Object callNativeEventHandler(NativeFunction nativeFunc, Object[] argumentsArray) {
		if (null != nativeFunc) {
			Context globalCtx = ContextFactory.getGlobal().enterContext();
			return nativeFunc.call(globalCtx,
					new ImporterTopLevel(globalCtx),
					nativeFunc.getParentScope(),
					argumentsArray);
		}
		
		return null;
	}
	
	/*
	 * Reference to TransactionStep and Transaction objects is needed to create a WebSocket related request/response.
	 * Handshake request and response become instances of BaseTransactionStepObject, just like any other HTTP request/response.
	 * "Optional" transaction is needed only for keeping track of the total size of data exchanged, which updates after every message.
	 */
	void setActiveStep(BaseTransactionStep step) {
		this.mActiveStep = step;
	}
	
	void setActiveTransaction(BaseTransaction transaction) {
		this.mActiveTransaction = transaction;
	}
	
	/*
	 * This method actually creates a WebSocket "request", which is then connect()'d.
	 */
	@Override
	public void connect() {
		
		// The status starts at -999 and is replaced by the real HTTP status when the handshake
		// response arrives.
		this.mHandshakeObj = new BaseTransactionStepObject(getUrl(), -999, "GET");
		final URI uri = getURI();
		
		mHandshakeObj.setProtocol(uri.getScheme());
		mHandshakeObj.setHost(uri.getHost());
		mHandshakeObj.setPath(uri.getPath());
		mHandshakeObj.setQueryString(uri.getQuery());
		// The socket's hash code ties this handshake object and its message records to this
		// connection.
		mHandshakeObj.setWebSocketId(this.hashCode());
		
		// The object is added before connecting, so it appears in the step even if the handshake
		// never completes.
		tryAddObjectToActiveStep(this.mHandshakeObj);
		super.connect();
	}
	
	@Override
	public void onWebsocketHandshakeSentAsClient(org.java_websocket.WebSocket conn, ClientHandshake request) throws InvalidDataException {
		LOG.debug("onHandshakeSentAsClient(...)");
		// Script-supplied headers are merged into the outgoing handshake, and any pair with an
		// empty key or value is skipped. For example, {"X-Test": "1", "Empty": ""} adds only
		// X-Test.
		final NativeObject headers = onHandshake();
		final ClientHandshakeBuilder handshakeBuilder = (ClientHandshakeBuilder)request;
		
		Object[] propIds = NativeObject.getPropertyIds(headers);
		String key = null, value = null;
		for (Object propId: propIds) {
			key = propId.toString();
			value = NativeObject.getProperty(headers, key).toString();
			if (!key.equals("") && !value.equals(""))
				handshakeBuilder.put(key, value);
		}
		
		// Headers are read after the merge, so the recorded request includes the script's
		// additions.
		Iterator<String> i = request.iterateHttpFields();
		HashMap<String, String[]> requestHeadersMap = new HashMap<String, String[]>();
		
		while (i.hasNext()) { 
			String headerKey = (String)i.next();
			requestHeadersMap.put(headerKey, new String[]{request.getFieldValue(headerKey)});
		}
		
		mHandshakeObj.setRequestHeaders(requestHeadersMap);
		mHandshakeObj.setMethod("GET");
		
		tryAddObjectToActiveStep(mHandshakeObj);
	}
	
	@Override
	public void onWebsocketHandshakeReceivedAsClient(org.java_websocket.WebSocket conn, ClientHandshake request,  ServerHandshake response) throws InvalidDataException {
		LOG.debug("onHandshakeReceivedAsClient(%d)");
		
		// The request headers are captured again when the response arrives, replacing the map
		// recorded at send time.
		Iterator<String> ireq = request.iterateHttpFields();
		HashMap<String, String[]> requestHeadersMap = new HashMap<String, String[]>();
		while (ireq.hasNext()) { 
			String headerKey = (String)ireq.next();
			requestHeadersMap.put(headerKey, new String[]{request.getFieldValue(headerKey)});
		}
		mHandshakeObj.setRequestHeaders(requestHeadersMap);
		
		// WebSocket server response : server response headers and handshake HTTP header
		HashMap<String, String[]> responseHeadersMap = new HashMap<String, String[]>();
		Iterator<String> ires = response.iterateHttpFields();
		responseHeadersMap.clear();
		while (ires.hasNext()) {
			String headerKey = (String)ires.next();
			responseHeadersMap.put(headerKey, new String[]{response.getFieldValue(headerKey)});
		}

		mHandshakeObj.setResponseHeaders(responseHeadersMap);
		// This replaces the initial -999 with the status of the server's handshake reply.
		mHandshakeObj.setStatusCode(response.getHttpStatus());
		
		tryAddObjectToActiveStep(mHandshakeObj);
	}
	
	private void tryAddObjectToActiveStep(BaseTransactionStepObject obj) {
		// The hasObject check means the three calls, from connect and both handshake callbacks,
		// add the object to the step at most once.
		if(null != this.mActiveStep && ! this.mActiveStep.hasObject(obj)) {
			this.mActiveStep.addObject(obj);
		}
	}

	@Override
	public void connectTiming(Date startTime, Date endTime) {
		// Connect time is the elapsed milliseconds, so a start at 1000 and an end at 1040 give 40.
		mHandshakeObj.setConnectTime(endTime.getTime() - startTime.getTime());
	}

	@Override
	public void messageSendTiming(Date startTime, Date endTime, WebSocketListener.MessageType type, int bytesAmount) {
		// The handshake send records send time and bytes and starts the wait timer. Every other
		// outbound frame becomes a message record with its send duration and -1 as receive
		// duration.
		if (WebSocketListener.MessageType.HANDSHAKE == type) {
			mHandshakeObj.setSendTime(endTime.getTime() - startTime.getTime());
			mHandshakeObj.addBytes (bytesAmount);
			mHandshakeWaitTimer = endTime;
		} else {
			BaseTransactionStepObject.BaseTransactionStepObjectMessage message = new BaseTransactionStepObject.BaseTransactionStepObjectMessage(mapMessageType(type),
					TransactionStepObject.TransactionStepObjectMessage.Direction.OUTBOUND,
					startTime,
					endTime.getTime() - startTime.getTime(),
					-1,
					bytesAmount);
			if (null != this.mActiveStep) {
				this.mActiveStep.addBytes(bytesAmount);
				if (null != this.mActiveTransaction) {
					// Transaction bytes are added only when an active step is also set, and the
					// transaction object is locked during the addition.
					synchronized(this.mActiveTransaction) {
						this.mActiveTransaction.addBytes(bytesAmount);
					}
				}
			}
			mHandshakeObj.addMessage((TransactionStepObject.TransactionStepObjectMessage)message);
		}
	}

	@Override
	public void messageReceiveTiming(Date startTime, Date endTime, WebSocketListener.MessageType type, int bytesAmount) {
		if (WebSocketListener.MessageType.HANDSHAKE == type) {
			// Requires the handshake send timing to have run first, since that is where
			// mHandshakeWaitTimer is set.
			mHandshakeObj.setTimeToFirstByte(startTime.getTime() - mHandshakeWaitTimer.getTime());
			mHandshakeObj.setEnd(endTime);
			mHandshakeObj.setReceiveTime(endTime.getTime() - startTime.getTime());
			// at this point handshake time is ready
			mHandshakeObj.setTimeActive(mHandshakeObj.getConnectTime() + mHandshakeObj.getSendTime() + mHandshakeObj.getTimeToFirstByte() + mHandshakeObj.getReceiveTime());
			mHandshakeObj.addBytes(bytesAmount);
			mHandshakeWaitTimer = null;
			
			if (null != this.mActiveStep) {
				// The handshake's total bytes, sent plus received, are added to the step and
				// transaction once here rather than at send time.
				this.mActiveStep.addBytes(mHandshakeObj.getBytes());
				if (null != this.mActiveTransaction) {
					this.mActiveTransaction.addBytes(mHandshakeObj.getBytes());
				}
			}
		} else {
			// MESSAGE
			BaseTransactionStepObject.BaseTransactionStepObjectMessage message = new BaseTransactionStepObject.BaseTransactionStepObjectMessage(mapMessageType(type),
					TransactionStepObject.TransactionStepObjectMessage.Direction.INBOUND,
					startTime,
					-1,
					endTime.getTime() - startTime.getTime(),
					bytesAmount);
			
			// Inbound frames are counted like outbound ones, but with -1 as send duration and the
			// receive duration filled in.
			if (null != this.mActiveStep) {
				this.mActiveStep.addBytes(bytesAmount);
				if (null != this.mActiveTransaction) {
					synchronized(this.mActiveTransaction) {
						this.mActiveTransaction.addBytes(bytesAmount);
					}
				}
			}
			mHandshakeObj.addMessage((TransactionStepObject.TransactionStepObjectMessage)message);
		}
	}
	
	/**
	 * BINARY, TEXT and CLOSE map to their like-named types. HANDSHAKE and any other type map to
	 * TEXT.
	 */
	private TransactionStepObject.TransactionStepObjectMessage.Type mapMessageType(WebSocketListener.MessageType msgType) {
		switch (msgType) {
		case BINARY:
			return TransactionStepObject.TransactionStepObjectMessage.Type.BINARY;
		case TEXT:
			return TransactionStepObject.TransactionStepObjectMessage.Type.TEXT;
		case CLOSE:
			return TransactionStepObject.TransactionStepObjectMessage.Type.CLOSE;

		default:
		case HANDSHAKE:
			return TransactionStepObject.TransactionStepObjectMessage.Type.TEXT;
		}
	}
}
