/*
 * Wraps an existing socket so that a subclass can change a few socket calls and let the rest
 * through. Each override hands its arguments to the wrapped socket and returns that socket's
 * result, so addresses, streams, options and the open or closed state all come from it. Subclasses
 * reach the wrapped socket through the protected field.
 */
package app.utils.connman.mongodb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * A socket that forwards every call to another socket.
 */
public class DelegatingSocket extends Socket {

	/**
	 * Set once by the constructor and never replaced. It may or may not be connected yet, since
	 * connect is forwarded as well. If it is null, each forwarding method throws
	 * NullPointerException, while toString prints null.
	 */
	protected final Socket delegate;

	/**
	 * The implicit no-argument superclass constructor gives this object its own unconnected socket
	 * state, which no method here uses or connects.
	 */
	public DelegatingSocket(Socket delegate) {
		this.delegate = delegate;
	}

	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		// By the Socket contract this form connects with no timeout, waiting until the connection
		// succeeds or fails.
		delegate.connect(endpoint);
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		delegate.connect(endpoint, timeout);
	}

	@Override
	public void bind(SocketAddress bindpoint) throws IOException {
		delegate.bind(bindpoint);
	}

	@Override
	public InetAddress getInetAddress() {
		// Reports the wrapped socket's peer, so it is null until that socket is connected.
		return delegate.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return delegate.getLocalAddress();
	}

	@Override
	public int getPort() {
		return delegate.getPort();
	}

	@Override
	public int getLocalPort() {
		return delegate.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return delegate.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return delegate.getLocalSocketAddress();
	}

	@Override
	public SocketChannel getChannel() {
		// The wrapped socket's channel, which is null when that socket was not created from a
		// SocketChannel.
		return delegate.getChannel();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The streams belong to the wrapped socket, so closing one of them closes that socket too.
		return delegate.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return delegate.getOutputStream();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		delegate.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return delegate.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		delegate.setSoLinger(on, linger);
	}

	@Override
	public int getSoLinger() throws SocketException {
		return delegate.getSoLinger();
	}

	@Override
	public void sendUrgentData(int data) throws IOException {
		delegate.sendUrgentData(data);
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		delegate.setOOBInline(on);
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return delegate.getOOBInline();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		delegate.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return delegate.getSoTimeout();
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		delegate.setSendBufferSize(size);
	}

	@Override
	public int getSendBufferSize() throws SocketException {
		return delegate.getSendBufferSize();
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		delegate.setReceiveBufferSize(size);
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		return delegate.getReceiveBufferSize();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		delegate.setKeepAlive(on);
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return delegate.getKeepAlive();
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException {
		delegate.setTrafficClass(tc);
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return delegate.getTrafficClass();
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		delegate.setReuseAddress(on);
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return delegate.getReuseAddress();
	}

	@Override
	public void close() throws IOException {
		// Closing the wrapper closes the wrapped socket, so isClosed reports true afterwards for
		// both.
		delegate.close();
	}

	@Override
	public void shutdownInput() throws IOException {
		delegate.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		delegate.shutdownOutput();
	}

	@Override
	public boolean isConnected() {
		return delegate.isConnected();
	}

	@Override
	public boolean isBound() {
		return delegate.isBound();
	}

	@Override
	public boolean isClosed() {
		return delegate.isClosed();
	}

	@Override
	public boolean isInputShutdown() {
		return delegate.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return delegate.isOutputShutdown();
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
		delegate.setOption(name, value);
		// Returns the wrapper rather than the wrapped socket's return value, so chained setOption
		// calls keep going through this class and any subclass overrides.
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		return delegate.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return delegate.supportedOptions();
	}

	@Override
	public String toString() {
		// Shows the wrapped socket's own text inside the brackets, which lets logs tell a wrapped
		// socket from a plain one.
		return "DelegatingSocket[" + delegate + "]";
	}
}
