/*
 * Wraps a socket so that connecting first opens an SSH tunnel to the requested host and port, then
 * connects the wrapped socket to the tunnel's local end. The tunnel field is shared state. It
 * starts as the factory's default, it is replaced on each connect, and it is closed on reconnect,
 * on tunnel failure, on close, on stream failure and on finalization. Before connecting, the
 * logical hostname is handed to a delegate that accepts it. If the settings require that hostname
 * and the delegate cannot take it, connecting fails.
 */
package app.utils.connman.mongodb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionSettings;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssh.SshTunnelFactory;
import t3.utils.ssh.TunnelException;

class TunnelSocket extends DelegatingSocket {

    private final ConnectionDescriptor descriptor;

    /**
     * Starts as the factory default, so tunnel.close() has an object to call even before the first
     * connect.
     */
    private SshTunnel tunnel = SshTunnelFactory.DEFAULT;

    public TunnelSocket(ConnectionDescriptor descriptor, Socket socket) {
        super(socket);
        this.descriptor = descriptor;
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // A timeout of 0 means an unlimited connect wait, as in Socket.connect.
        connect(endpoint, 0);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        try {
            // Closes any tunnel from an earlier connect before a new one replaces the field.
            tunnel.close();

            InetSocketAddress inetSocketAddress = requireInetSocketAddress(endpoint);
            // The hostname is set before the tunnel opens, because the socket will really connect
            // to a local tunnel address and would otherwise see only that.
            setPeerHostname(inetSocketAddress.getHostString());

            tunnel = SshTunnelFactory.forDescriptor(descriptor).open(
                inetSocketAddress.getHostString(), inetSocketAddress.getPort()
            );

            Logger.debug("Socket connecting through " + tunnel);
            connectThroughTunnel(timeout);
        } catch (TunnelException ex) {
            Logger.warn(ex);
            tunnel.close();
            throw new IOException("Failed to create SSH tunnel: " + ex.getMessage(), ex);
        }
    }

    private static InetSocketAddress requireInetSocketAddress(SocketAddress endpoint)
        throws IOException {
        if (endpoint instanceof InetSocketAddress address) {
            return address;
        }
        throw new IOException("Unsupported connection endpoint: " + endpoint);
    }

    private void setPeerHostname(String hostname) throws IOException {
        if (delegate instanceof PeerHostnameSetter propagator) {
            propagator.setHostname(hostname);
            return;
        }

        // Without setter support this fails only when the settings demand the peer hostname.
        // Otherwise the connect goes ahead without it.
        if (descriptor instanceof ConnectionSettings settings
                && settings.requiresPeerHostname()) {
            throw new IOException(
                "TLS over SSH requires logical peer hostname propagation support from "
                    + delegate.getClass().getName()
            );
        }
    }

    private void connectThroughTunnel(int timeout) throws IOException {
        // Connects to the tunnel's local address and port, not to the endpoint the caller asked
        // for.
        super.connect(
            new InetSocketAddress(tunnel.getLocalAddress(), tunnel.getLocalPort()),
            timeout
        );
    }

    @Override
    public synchronized void close() throws IOException {
        // The tunnel is closed first, and finally still closes the wrapped socket if closing the
        // tunnel throws.
        try {
            tunnel.close();
        } finally {
            super.close();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // A failure to get either stream also tears down the tunnel before rethrowing.
            return super.getInputStream();
        } catch (IOException e) {
            Logger.error(e);
            tunnel.close();
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            return super.getOutputStream();
        } catch (IOException e) {
            Logger.error(e);
            tunnel.close();
            throw e;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            tunnel.close();
        } finally {
            super.finalize();
        }
    }
}
