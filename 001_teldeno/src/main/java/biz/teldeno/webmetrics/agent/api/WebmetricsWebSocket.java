package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.wpm.api.WebSocketMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketListener;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

/**
 * A implementation of the Webmetrics WebSocket API which logs all the WebSocket interactions.
 */
public class WebmetricsWebSocket extends WebSocketClient {
	/**
	 * The Log object.
	 */
	private static final Log LOG = new Log(WebmetricsWebSocket.class);
	/**
	 * The transaction that started the websocket connection.
	 */
	private TransactionImpl mActiveTransaction = null;
	/**
	 * The transaction step that started the websocket connection.
	 */
	private TransactionStepImpl mActiveStep = null;
	/**
	 * The object that represents the metrics and messages handled on the websocket.
	 */
	private TransactionStepObjectImpl mMetricsAndMessagesObject = null;
	/**
	 * Stores the date and time when the handshake was sent; cleared once the handshake response is received.
	 */
	private Date mHandshakeWaitTimer = null;
	
	private JavaScriptWebSocket javaScriptSocket;

	/**
	 * Creates a new instance of the WebmetricsWebSocket class.
	 * @param url the WebSocket URL, complete with protocol.
	 * @param httpClient the Http client to use ssl context from (if needed)
	 * @param wsVersion The WebSocket version to use. Supported values are '8' or '13'. Null equals '13'.
	 * @return a new WebmetricsWebSocket instance.
	 * @throws WebmetricsScriptException On an unsupported version or incorrect server URI
	 */
	public static WebmetricsWebSocket newInstance(String url, WebmetricsHttpClient httpClient, String wsVersion) throws WebmetricsScriptException {
		// A missing version defaults to 13, and only "13" and "8" are accepted.
		if (wsVersion == null) {
			wsVersion = "13";
		}
		Draft draft = null;
		if (wsVersion.equals("13")) {
			draft = new Draft_17(); 
		} else if (wsVersion.equals("8")) {
			draft = new Draft_10();
		}
		if (draft == null) {
			throw new WebmetricsScriptException("WebSocket version: '"
					+ wsVersion + "' is not valid.   Valid versions are '8' or '13' (default).");
		}
		try {
			return new WebmetricsWebSocket(url, httpClient, draft);
		} catch (URISyntaxException e) {
			throw new WebmetricsScriptException("Wrong WebSocket URL Syntax: '" + url + "'. Exception message: "
					+ e.getMessage());
		}
	}

	/**
	 * Constructor. Creates a socket to connect to the specified host and port.
	 * @param uri the host and port, complete with protocol and optional port.
	 * @param httpClient used to connect for 'wss' (to extract/use SSL context from)
	 * @param draft the WebSocket draft.
	 * @throws URISyntaxException if the URI is bad syntax.
	 */
	public WebmetricsWebSocket(String uri, WebmetricsHttpClient httpClient, Draft draft) throws URISyntaxException {
		super(new URI(uri), draft);

		URI uriObj = getURI();
		// For a "wss" URI, the SSL context of the given HTTP client is used, so httpClient must
		// not be null in that case. For other schemes it is never read.
		if (uriObj.getScheme().equals("wss")) {
			setWebSocketFactory(new DefaultSSLWebSocketClientFactory(httpClient.getSSLContext()));
		}

		javaScriptSocket = new JavaScriptWebSocket(this);
	}

	public JavaScriptWebSocket getWebSocketInterface() {
		return javaScriptSocket;
	}

	/*
	 * @see org.java_websocket.WebSocketListener#onMessage(java.lang.String)
	 */
	@Override
	public void onMessage(String message) {
		LOG.debug("onMessage('%s')", message);
		if (javaScriptSocket != null) {
			callNativeEventHandler(javaScriptSocket.mOnmessageHandler, new Object[] { message });
		}
	}

	/*
	 * @see org.java_websocket.WebSocketListener#onMessage(java.nio.ByteBuffer)
	 */
	@Override
	public void onMessage(ByteBuffer bytes) {
		LOG.debug("onMessage('%s')", bytes);
		if (javaScriptSocket != null) {
			// array() exposes the whole backing array, which is only the message when the buffer
			// is array-backed and covers all of it.
			callNativeEventHandler(javaScriptSocket.mOnmessageHandler, new Object[] { bytes.array() });
		}
	}

	/*
	 * @see org.java_websocket.WebSocketListener#onOpen(org.java_websocket.handshake.ServerHandshake)
	 */
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		Iterator<String> i = handshakedata.iterateHttpFields();
		LOG.debug("onOpen()");
		while (i.hasNext()) {
			String f = i.next();
			LOG.debug("HTTP header: '%s=%s'", f, handshakedata.getFieldValue(f));
		}
		if (javaScriptSocket != null) {
			callNativeEventHandler(javaScriptSocket.mOnopenHandler, new Object[] {});
		}
	}

	/*
	 * @see org.java_websocket.WebSocketListener#onClose(int, java.lang.String, boolean)
	 */
	@Override
	public void onClose(int code, String reason, boolean remote) {
		// An absent or blank reason is replaced with "none" both for the log and for the script's
		// close handler.
		if (!TextUtils.stringSet(reason)) {
			reason = "none";
		}
		LOG.debug("onClose(%d, '%s', %s)", code, reason, String.valueOf(remote));
		if (javaScriptSocket != null) {
			callNativeEventHandler(javaScriptSocket.mOncloseHandler, new Object[] { code, reason, remote });
		}
	}

	/*
	 * @see org.java_websocket.WebSocketListener#onError(java.lang.Exception)
	 */
	@Override
	public void onError(Exception e) {
		LOG.warn("onError('%s')", e.toString());
		if (javaScriptSocket != null) {
			callNativeEventHandler(javaScriptSocket.mOnerrorHandler, new Object[] { e.toString() });
		}
	}

	/**
	 * Falls back to an empty object when there is no socket, no handler, or the handler returns
	 * something other than an object, so the caller always gets a value it can iterate.
	 */
	private NativeObject onHandshake() {
		LOG.debug("onHandshake()");
		if (javaScriptSocket != null) {
			Object result = callNativeEventHandler(javaScriptSocket.mOnhandshakeHandler, new Object[] {});
			if (result instanceof NativeObject) {
				return (NativeObject) result;
			}
		}
		return new NativeObject();
	}

	@SuppressWarnings("null")
	private static Object callNativeEventHandler(NativeFunction nativeFunc, Object[] argumentsArray) {
		// With no handler registered, the event is ignored and null is returned.
		if (null != nativeFunc) {
			// The entered context is never exited here. Each handler call runs in a new
			// ImporterTopLevel scope on the calling thread.
			Context globalCtx = ContextFactory.getGlobal().enterContext();
			// Java values such as a binary message's byte[] must be wrapped before a script
			// function can take them.
			for (int i = 0; i < argumentsArray.length; i++) {
				argumentsArray[i] = Context.javaToJS(argumentsArray[i], nativeFunc.getParentScope());
			}
			return nativeFunc.call(globalCtx,
		                          new ImporterTopLevel(globalCtx),
		                          nativeFunc.getParentScope(),
		                          argumentsArray);
		}
		return null;
	}

	/**
	 * Sets the WebSocket's step if none has been set yet.
	 * @param step The step, if not set.
	 */
	void setActiveStepIfNotSet(TransactionStepImpl step) {
		// The first step to be set is kept, and later calls do nothing.
		if (mActiveStep == null) {
			mActiveStep = step;
		}
	}

	/**
	 * Sets the WebSocket's transaction if none has been set yet.
	 * @param activeTransaction The transaction.
	 */
	void setActiveTransactionIfNotSet(TransactionImpl activeTransaction) {
		// The first transaction to be set is kept, and later calls do nothing.
		if (mActiveTransaction == null) {
			mActiveTransaction = activeTransaction;
		}
	}

	/*
	 * @see org.java_websocket.client.WebSocketClient#connect()
	 */
	@Override
	public void connect() {
		// A fresh metrics object is built on every connect, with status -999 and method GET until
		// the handshake callbacks fill in real values. It must exist before super.connect(),
		// because every later callback writes into it.
		mMetricsAndMessagesObject = new TransactionStepObjectImpl(getURI().toString(), WPMStatusCodes.SENTINEL, "GET");
		URI uri = getURI();
		mMetricsAndMessagesObject.setProtocol(uri.getScheme());
		mMetricsAndMessagesObject.setHost(uri.getHost());
		mMetricsAndMessagesObject.setPath(uri.getPath());
		mMetricsAndMessagesObject.setQueryString(uri.getQuery());
		// The identity hash code is the id that links this object to this particular socket.
		mMetricsAndMessagesObject.setWebSocketId(this.hashCode());
		// The object is offered to the step here and again after each handshake callback. The step
		// may only be set after connect, and tryAddObjectToActiveStep skips objects the step
		// already holds, so each object is added at most once.
		tryAddObjectToActiveStep(mMetricsAndMessagesObject);
		super.connect();
	}

	/*
	 * @see org.java_websocket.WebSocketListener#onWebsocketHandshakeSentAsClient(org.java_websocket.WebSocket, org.java_websocket.handshake.ClientHandshake)
	 */
	@Override
	public void onWebsocketHandshakeSentAsClient(WebSocket conn, org.java_websocket.handshake.ClientHandshake request) {
		LOG.debug("onHandshakeSentAsClient(...)");
		NativeObject headers = onHandshake();
		// This cast assumes the library passes a mutable builder as the client handshake.
		ClientHandshakeBuilder handshakeBuilder = (ClientHandshakeBuilder) request;
		Object[] propIds = NativeObject.getPropertyIds(headers);
		String key = null;
		String value = null;
		for (Object propId : propIds) {
			key = propId.toString();
			// The value's toString() is recorded, so a script value of any type becomes its string
			// form.
			value = NativeObject.getProperty(headers, key).toString();
			// Copy the headers returned by the handshake handler into the request.
			if (!key.equals("") && !value.equals("")) {
				handshakeBuilder.put(key, value);
			}
		}
		Iterator<String> i = request.iterateHttpFields();
		HashMap<String, String[]> requestHeadersMap = new HashMap<>();
		while (i.hasNext()) {
			String headerKey = i.next();
			// Each header is stored as a one-element array, since the request exposes one value
			// per field name.
			requestHeadersMap.put(headerKey, new String[] { request.getFieldValue(headerKey) });
		}
		mMetricsAndMessagesObject.setRequestHeaders(requestHeadersMap);
		mMetricsAndMessagesObject.setMethod("GET");
		tryAddObjectToActiveStep(mMetricsAndMessagesObject);
	}


	/*
	 * @see org.java_websocket.WebSocketListener#onWebsocketHandshakeReceivedAsClient(org.java_websocket.WebSocket, org.java_websocket.handshake.ClientHandshake, org.java_websocket.handshake.ServerHandshake)
	 */
	@Override
	public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, org.java_websocket.handshake.ClientHandshake request, ServerHandshake response) {
		LOG.debug("onHandshakeReceivedAsClient(%d)");
		Iterator<String> ireq = request.iterateHttpFields();
		HashMap<String, String[]> requestHeadersMap = new HashMap<>();
		while (ireq.hasNext()) {
			String headerKey = ireq.next();
			requestHeadersMap.put(headerKey, new String[] { request.getFieldValue(headerKey) });
		}
		// The request headers are captured again here because the request may have changed after
		// the sent callback.
		mMetricsAndMessagesObject.setRequestHeaders(requestHeadersMap);

		HashMap<String, String[]> responseHeadersMap = new HashMap<>();
		Iterator<String> ires = response.iterateHttpFields();
		responseHeadersMap.clear();
		while (ires.hasNext()) {
			String headerKey = ires.next();
			responseHeadersMap.put(headerKey, new String[] { response.getFieldValue(headerKey) });
		}
		mMetricsAndMessagesObject.setResponseHeaders(responseHeadersMap);
		mMetricsAndMessagesObject.setStatusCode(response.getHttpStatus());
		tryAddObjectToActiveStep(mMetricsAndMessagesObject);
	}

	/**
	 * Will try and add an object to the current active step if it does not already exist.
	 * @param obj The object to add.
	 */
	private void tryAddObjectToActiveStep(TransactionStepObjectImpl obj) {
		if (mActiveStep != null && !mActiveStep.hasObject(obj)) {
			mActiveStep.addObject(obj);
		}
	}

	/**
	 * Notification of how long the connection took to establish.
	 * @param startTime The time the connection started.
	 * @param endTime The time the connection was established.
	 */
	@Override
	public void connectTiming(Date startTime, Date endTime) {
		// Connect time is the span between the two library timestamps in milliseconds, e.g. 1400 -
		// 1000 gives 400.
		mMetricsAndMessagesObject.setConnectTime(endTime.getTime() - startTime.getTime());
	}

	/**
	 * Notification that a message was sent.
	 * @param sentTime The time it was sent.
	 * @param type The message type.
	 * @param bytesAmount The number of bytes sent.
	 */
	@Override
	public void messageSendTiming(Date sentTime, MessageType type, int bytesAmount)
	{
		// A handshake send only starts the first-byte timer and counts its bytes on the object.
		// Every other frame is recorded as an outbound message.
		if (MessageType.HANDSHAKE == type) {
			mMetricsAndMessagesObject.addBytes(bytesAmount);
			mHandshakeWaitTimer = sentTime;
		} else {
			logMessage(type, WebSocketMessage.Direction.OUTBOUND, sentTime, bytesAmount);
		}
	}

	/*
	 * @see org.java_websocket.WebSocketListener#messageReceiveTiming(java.util.Date, org.java_websocket.WebSocketListener.MessageType, int)
	 */
	@Override
	public void messageReceiveTiming(Date receivedTime, MessageType type, int bytesAmount)
	{if (MessageType.HANDSHAKE == type) {
		// Time to first byte runs from the moment the handshake was sent (stored by
		// messageSendTiming) to this receive. It relies on the send notification arriving first,
		// or mHandshakeWaitTimer is still null. Example: sent at 1000 ms and received at 1250 ms
		// gives 250 ms.
		mMetricsAndMessagesObject.setTimeToFirstByte(receivedTime.getTime() - mHandshakeWaitTimer.getTime());
		mMetricsAndMessagesObject.setEnd(receivedTime);
		// Time active is the sum of the connect, send, first-byte and receive phases. Send and
		// receive time are never set in this class, so they contribute whatever the object already
		// holds.
		mMetricsAndMessagesObject.setTimeActive(mMetricsAndMessagesObject.getConnectTime()
				                                + mMetricsAndMessagesObject.getSendTime()
				                                + mMetricsAndMessagesObject.getTimeToFirstByte()
				                                + mMetricsAndMessagesObject.getReceiveTime());
		mMetricsAndMessagesObject.addBytes(bytesAmount);
		// Clearing the timer ties it to a single handshake. A second handshake receive without a
		// new send would fail on the subtraction above.
		mHandshakeWaitTimer = null;
		// Handshake response bytes count toward the step and transaction totals. Handshake request
		// bytes only go to the object, because the send path calls addBytes without logBytes.
		logBytes(bytesAmount);
	} else {
		logMessage(type, WebSocketMessage.Direction.INBOUND, receivedTime, bytesAmount);
	}
	}

	/**
	 * Logs a message sent or received.
	 * @param type The message type.
	 * @param direction The direction.
	 * @param atDateTime They date and time the message was sent.
	 * @param bytesAmount The number of bytes in the message.
	 */
	private void logMessage(MessageType type, WebSocketMessage.Direction direction, Date atDateTime, int bytesAmount) {
		WebSocketMessageImpl msg = new WebSocketMessageImpl(mapMessageType(type), direction, atDateTime, bytesAmount);
		logBytes(bytesAmount);
		mMetricsAndMessagesObject.addMessage(msg);
	}

	/**
	 * Log that a certain number of bytes were transferred to/from this object.
	 * @param bytesAmount The number of bytes in the message.
	 */
	private void logBytes(long bytesAmount) {
		if (mActiveStep != null) {
			// The step and the transaction are locked separately while their byte counts change.
			// The transaction total is only updated when a step is set.
			synchronized (mActiveStep) {
				mActiveStep.addBytes(bytesAmount);
			}
			if (mActiveTransaction != null) {
				synchronized (mActiveTransaction) {
					mActiveTransaction.addBytes(bytesAmount);
				}
			}
		}
	}

	/**
	 * Maps the WebSocket library message type to the Webmetrics message type.
	 * @param msgType The library message type.
	 * @return the Webmetrics message type.
	 */
	private WebSocketMessage.Type mapMessageType(WebSocketListener.MessageType msgType) {
		// Any library type other than BINARY or CLOSE, including ping and pong, is recorded as
		// TEXT.
		switch (msgType) {
			case BINARY:
				return WebSocketMessage.Type.BINARY;
			case CLOSE:
				return WebSocketMessage.Type.CLOSE;
		}
		return WebSocketMessage.Type.TEXT;
	}

	/**
	 * Gets the resource descriptor for the handshake request.
	 * @return the resource descriptor, or null if there is no connection yet.
	 */
	@Override
	public String getResourceDescriptor() {
		WebSocket socket = getConnection();
		if (socket == null) {
			return null;
		}
		return socket.getResourceDescriptor();
	}


	public class JavaScriptWebSocket implements biz.teldeno.wpm.api.WebSocket {

		private WebmetricsWebSocket socket;

		private NativeFunction mOnmessageHandler = null;
		private NativeFunction mOnopenHandler = null;
		private NativeFunction mOncloseHandler = null;
		private NativeFunction mOnerrorHandler = null;
		private NativeFunction mOnhandshakeHandler = null;

		public JavaScriptWebSocket(WebmetricsWebSocket socket) {
			this.socket = socket;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getUrl()
		 */
		@Override
		public String getUrl() {
			return socket.getURI().toString();
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getReadyState()
		 */
		@Override
		public int getReadyState() {
			// 0 = connecting, 1 = open, 2 = closing, 3 = closed
			WebSocket.READYSTATE state = socket.getReadyState();
			switch(state) {
				case NOT_YET_CONNECTED:
					// The scripting API has no "not yet connected" state, so a socket that was
					// never connected reports closed (3).
					return 3;
				case CONNECTING:
					return 0;
				case OPEN:
					return 1;
				case CLOSING:
					return 2;
				case CLOSED:
					return 3;
				default:
					return 0;
			}
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getBufferedAmount()
		 */
		@Override
		public long getBufferedAmount() {
			return socket.getBufferedAmount();
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getExtensions()
		 */
		@Override
		public String getExtensions() {
			// Extensions and protocol are always reported as empty strings.
			return "";
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getProtocol()
		 */
		@Override
		public String getProtocol() {
			return "";
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#send(java.lang.String)
		 */
		@Override
		public void send(String data) {
			try {
				socket.send(data);
			} catch (NotYetConnectedException e) {
				LOG.warn(e.getMessage());
				// A send before the connection opens is logged and reported to the script as a
				// script error.
				throw new WebmetricsScriptException(e.getMessage());
			}
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#send(byte[])
		 */
		@Override
		public void send(byte[] data) {
			try {
				socket.send(data);
			} catch (NotYetConnectedException e) {
				LOG.warn(e.getMessage());
				throw new WebmetricsScriptException(e.getMessage());
			}
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#close(short, java.lang.String)
		 */
		@Override
		public void close(short code, String reason) {
			socket.close(code, reason);
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#close(short)
		 */
		@Override
		public void close(short code) {
			socket.close(code);
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#close(java.lang.String)
		 */
		@Override
		public void close(String reason) {
			// A close with only a reason uses code 1000, the WebSocket normal-closure code.
			socket.close(1000, reason);
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#close()
		 */
		@Override
		public void close() {
			socket.close();
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#setOnerror(org.mozilla.javascript.NativeFunction)
		 */
		@Override
		public void setOnerror(NativeFunction onerrorHandler) {
			mOnerrorHandler = onerrorHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getOnerror()
		 */
		@Override
		public NativeFunction getOnerror() {
			return mOnerrorHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#setOnhandshake(org.mozilla.javascript.NativeFunction)
		 */
		@Override
		public void setOnhandshake(NativeFunction onhandshakeHandler) {
			mOnhandshakeHandler = onhandshakeHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getOnhandshake()
		 */
		@Override
		public NativeFunction getOnhandshake() {
			return mOnhandshakeHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#setOnclose(org.mozilla.javascript.NativeFunction)
		 */
		@Override
		public void setOnclose(NativeFunction oncloseHandler) {
			mOncloseHandler = oncloseHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getOnclose()
		 */
		@Override
		public NativeFunction getOnclose() {
			return mOncloseHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#setOnopen(org.mozilla.javascript.NativeFunction)
		 */
		@Override
		public void setOnopen(NativeFunction onopenHandler) {
			mOnopenHandler = onopenHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getOnopen()
		 */
		@Override
		public NativeFunction getOnopen() {
			return mOnopenHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#setOnmessage(org.mozilla.javascript.NativeFunction)
		 */
		@Override
		public void setOnmessage(NativeFunction onmessageHandler) {
			mOnmessageHandler = onmessageHandler;
		}

		/* (non-Javadoc)
		 * @see biz.teldeno.wpm.api.WebSocket#getOnmessage()
		 */
		@Override
		public NativeFunction getOnmessage() {
			return mOnmessageHandler;
		}

	}

}
