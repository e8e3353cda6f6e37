/*
 * A SocketFactory that hands out TunnelSocket wrappers around sockets made by a delegate factory,
 * which is the platform default unless setDelegate replaces it. Every overload that takes a host
 * builds an unconnected wrapped socket, optionally binds it locally, then connects it, so the
 * connection goes through the SSH tunnel. The delegate is read at each createSocket call, so
 * replacing it affects only sockets made afterwards. A socket that fails to bind or connect is
 * closed before the error is rethrown.
 */
package app.utils.connman.mongodb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

import app.utils.connman.ConnectionDescriptor;

public class TunnelSocketFactory extends SocketFactory {

    private final ConnectionDescriptor descriptor;
    private SocketFactory delegate;

    public TunnelSocketFactory(ConnectionDescriptor descriptor) {
        this.descriptor = descriptor;
        this.delegate = SocketFactory.getDefault();
    }

    /**
     * Takes effect for later createSocket calls only. Sockets already made keep the socket they
     * wrap.
     */
    public void setDelegate(SocketFactory delegate) {
        this.delegate = delegate;
    }

    private Socket wrap(Socket socket) {
        return new TunnelSocket(descriptor, socket);
    }

    @Override
    public Socket createSocket() throws IOException {
        return wrap(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // A null local address means the socket is not bound and the system picks the local end.
        return connectWithBind(
            createSocket(), null, new InetSocketAddress(host, port)
        );
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        return connectWithBind(
            createSocket(),
            new InetSocketAddress(localHost, localPort),
            new InetSocketAddress(host, port)
        );
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connectWithBind(
            createSocket(), null, new InetSocketAddress(host, port)
        );
    }

    @Override
    public Socket createSocket(
        InetAddress address, int port, InetAddress localAddress, int localPort
    ) throws IOException {
        return connectWithBind(
            createSocket(),
            new InetSocketAddress(localAddress, localPort),
            new InetSocketAddress(address, port)
        );
    }

    private Socket connectWithBind(
        Socket socket, SocketAddress localAddress, SocketAddress remoteAddress
    ) throws IOException {
        try {
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            // Uses the no-timeout connect, which TunnelSocket forwards with a timeout of 0.
            socket.connect(remoteAddress);
            return socket;
        } catch (IOException | RuntimeException e) {
            // Closing on failure releases the socket and any tunnel opened so far. An error from
            // that close is attached as suppressed so the original cause is still thrown.
            try {
                socket.close();
            } catch (IOException closeEx) {
                e.addSuppressed(closeEx);
            }
            throw e;
        }
    }

}
