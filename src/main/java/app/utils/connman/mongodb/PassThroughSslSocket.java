/*
 * Makes a plain, already connected socket look like an SSLSocket. Reads, writes, addresses,
 * timeouts, shutdown and close go straight to the wrapped socket. Every TLS call stores a value,
 * discards it, returns an empty or fixed answer, or does nothing. Because no handshake ever runs,
 * the bytes written are exactly the bytes the wrapped socket sends.
 */
package app.utils.connman.mongodb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSLSocket that carries no TLS: it passes the bytes of a connected plain socket through. It lets
 * a plain connection go the way the driver takes only for TLS sockets (the SSL context's socket
 * factory), which is how connections without TLS reach their SSH tunnel. TLS settings are kept
 * and ignored; there is no session.
 */
final class PassThroughSslSocket extends SSLSocket {

	/**
	 * All data goes through this socket. The superclass's no-argument constructor creates its own
	 * unconnected socket state, and methods without an override here, such as getTcpNoDelay or
	 * setSoLinger, act on that state instead of on this socket.
	 */
	private final Socket socket;
	/**
	 * Returned by reference, so a caller that changes the returned object changes what later calls
	 * see. setSSLParameters replaces it with the caller's own object, which may be null.
	 */
	private SSLParameters parameters = new SSLParameters();
	private boolean clientMode = true;

	PassThroughSslSocket(Socket socket) {
		this.socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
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
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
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
	public SSLParameters getSSLParameters() {
		return parameters;
	}

	@Override
	public void setSSLParameters(SSLParameters params) {
		this.parameters = params;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		// Empty arrays tell any caller that checks or filters cipher suites or protocols that none
		// apply. The matching setters drop whatever they are given.
		return new String[0];
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return new String[0];
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
	}

	@Override
	public String[] getSupportedProtocols() {
		return new String[0];
	}

	@Override
	public String[] getEnabledProtocols() {
		return new String[0];
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
	}

	@Override
	public SSLSession getSession() {
		// There is never a session because no handshake takes place, so code that reads the peer
		// certificates or the protocol from the session gets null.
		return null;
	}

	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
	}

	@Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
	}

	/**
	 * Returns at once, so a caller that starts the handshake before sending goes on to send plain
	 * bytes. Handshake listeners are never called, which is why adding or removing them does
	 * nothing.
	 */
	@Override
	public void startHandshake() {
	}

	@Override
	public void setUseClientMode(boolean mode) {
		this.clientMode = mode;
	}

	@Override
	public boolean getUseClientMode() {
		return clientMode;
	}

	@Override
	public void setNeedClientAuth(boolean need) {
	}

	@Override
	public boolean getNeedClientAuth() {
		return false;
	}

	@Override
	public void setWantClientAuth(boolean want) {
	}

	@Override
	public boolean getWantClientAuth() {
		return false;
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
	}

	@Override
	public boolean getEnableSessionCreation() {
		return false;
	}

	@Override
	public String toString() {
		return "PassThroughSslSocket[" + socket + "]";
	}
}
