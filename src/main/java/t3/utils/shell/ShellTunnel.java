package t3.utils.shell;

import java.io.IOException;

import app.utils.connman.ConnectionSettings;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssh.SshTunnelFactory;
import t3.utils.ssh.TunnelException;

/**
 * An SSH forward a shell connects through: the local end the shell is given, and the server it
 * stands for (to show the server's own address in the shell's messages).
 */
public class ShellTunnel {

	private final SshTunnel tunnel;
	private final String remoteHost;
	private final int remotePort;
	/**
	 * Volatile so that isConnected called on another thread sees a close at once.
	 */
	private volatile boolean closed;

	ShellTunnel(SshTunnel tunnel, String remoteHost, int remotePort) {
		this.tunnel = tunnel;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	/** Forwards a local port through the connection's SSH server to the host and port. */
	public static ShellTunnel open(ConnectionSettings settings, String host, int port) throws TunnelException {
		return new ShellTunnel(SshTunnelFactory.forDescriptor(settings).open(host, port), host, port);
	}

	public String getLocalHost() {
		return tunnel.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		return tunnel.getLocalPort();
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	/** Until closed. */
	public boolean isConnected() {
		// Only reports whether close was called here; the SSH session itself is not checked.
		return !closed;
	}

	public void close() throws IOException {
		// Marked closed before the tunnel is closed, so isConnected returns false even when
		// tunnel.close throws.
		closed = true;
		tunnel.close();
	}

	@Override
	public String toString() {
		return tunnel.toString();
	}
}
