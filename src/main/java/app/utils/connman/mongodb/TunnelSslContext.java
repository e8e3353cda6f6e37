/*
 * Builds an SSLContext for the driver whose socket factory hands out sockets built from the
 * tunnel's plain socket factory plus a layer factory. create picks the layer, puts both factories
 * into Factory, and wraps that in an Spi. When TLS is present, the Spi also serves the TLS
 * context's engines and session contexts.
 */
package app.utils.connman.mongodb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The SSL context handed to the driver for a connection through an SSH tunnel. Its sockets are
 * {@link DeferredSslSocket}s whose plain socket comes from the tunnel socket factory; with TLS they
 * speak TLS (from the connection's own context) with the server's logical name, without TLS they
 * pass the bytes through unchanged.
 */
final class TunnelSslContext {

	private TunnelSslContext() {
	}

	/**
	 * @param tls the connection's TLS context, or null for a connection without TLS
	 */
	static SSLContext create(SocketFactory tunnelSockets, SSLContext tls) {
		// With TLS, the layer is the connection's own TLS socket factory, which wraps a connected
		// socket in real TLS. Without TLS, the pass-through factory wraps the socket unchanged.
		SSLSocketFactory layer = tls != null ? tls.getSocketFactory() : new PassThroughFactory();
		SSLSocketFactory sockets = new Factory(tunnelSockets, layer);
		// The SSLContext constructor is protected, hence the empty anonymous subclass. Without TLS
		// the provider is null. "TLS" is only the name getProtocol reports, since the Spi serves
		// the factories and engines.
		return new SSLContext(new Spi(sockets, tls), tls != null ? tls.getProvider() : null, "TLS") {
		};
	}

	/** Wraps a connected plain socket in a {@link PassThroughSslSocket}. */
	private static final class PassThroughFactory extends SSLSocketFactory {
		/**
		 * Only the layering form is supported. The socket passed in is already connected, and
		 * host, port and autoClose are ignored.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
			return new PassThroughSslSocket(socket);
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return new String[0];
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return new String[0];
		}

		/**
		 * The forms that would open a connection by themselves always fail, because this factory
		 * has no means to connect.
		 */
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			throw new IOException("Unconnected sockets only");
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			throw new IOException("Unconnected sockets only");
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			throw new IOException("Unconnected sockets only");
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			throw new IOException("Unconnected sockets only");
		}
	}

	/** Makes the unconnected deferred sockets the driver asks for. */
	private static final class Factory extends SSLSocketFactory {
		private final SocketFactory plain;
		private final SSLSocketFactory layer;

		Factory(SocketFactory plain, SSLSocketFactory layer) {
			this.plain = plain;
			this.layer = layer;
		}

		@Override
		public Socket createSocket() {
			// Each call returns a new socket given the tunnel factory and the layer.
			return new DeferredSslSocket(plain, layer, null);
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return layer.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return layer.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// Goes straight to the layer without the tunnel. The caller's socket is already
			// connected, so it is only wrapped.
			return layer.createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket socket = createSocket();
			// Connects with no timeout through the new socket's own connect. The InetSocketAddress
			// constructor first tries to resolve the host name in this JVM.
			socket.connect(new java.net.InetSocketAddress(host, port));
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			// The requested local address and port are ignored, and the connection is made as in
			// the two-argument form.
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket socket = createSocket();
			socket.connect(new java.net.InetSocketAddress(host, port));
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address, port);
		}
	}

	private static final class Spi extends SSLContextSpi {
		private final SSLSocketFactory sockets;
		private final SSLContext tls;

		Spi(SSLSocketFactory sockets, SSLContext tls) {
			this.sockets = sockets;
			this.tls = tls;
		}

		/**
		 * There is nothing to set up. Keys and trust come from the TLS context passed to create,
		 * so the arguments of init are ignored.
		 */
		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return sockets;
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			throw new UnsupportedOperationException("Client sockets only");
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			// Engines come straight from the TLS context and have no link to the tunnel sockets.
			// Without TLS, no engine can be made.
			if (tls == null) {
				throw new UnsupportedOperationException("No TLS on this connection");
			}
			return tls.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			if (tls == null) {
				throw new UnsupportedOperationException("No TLS on this connection");
			}
			return tls.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			// Without TLS there are no sessions, so both session contexts are null.
			return tls == null ? null : tls.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return tls == null ? null : tls.getClientSessionContext();
		}
	}
}
