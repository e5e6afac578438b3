package biz.teldeno.webmetrics.agent.selenium;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A connected socket whose input is read through another stream (one that gives back what was
 * peeked at), so that an SSL socket layered over it sees the whole client handshake. Everything
 * else goes to the wrapped socket.
 */
public class SocketWrapper extends Socket {

	/**
	 * The wrapper itself is an unconnected Socket. Any Socket method not overridden here acts on
	 * that unconnected socket, not on the wrapped one.
	 */
	private final Socket socket;
	private final InputStream input;

	/**
	 * input has to read the wrapped socket's data, starting with the bytes already peeked at. The
	 * wrapper takes ownership: closing it closes the wrapped socket.
	 */
	public SocketWrapper(Socket socket, InputStream input) {
		this.socket = socket;
		this.input = input;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Always the given stream. The wrapped socket's own input stream is never handed out here,
		// so the peeked bytes cannot be skipped.
		return input;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		// A timeout set by the SSL socket layered on top lands on the wrapped connection.
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	@Override
	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}

	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	@Override
	public synchronized void close() throws IOException {
		// isClosed() reports through the wrapped socket, so the wrapper then reads as closed too.
		socket.close();
	}

	@Override
	public String toString() {
		return socket.toString();
	}
}
