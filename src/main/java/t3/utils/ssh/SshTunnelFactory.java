/*
 * Opens local port forwards through SSH, reusing one SSHClient for every tunnel whose user,
 * server, port, sign-in mode and key path match, held in a static map with a count of its users.
 * open first takes a counted share of a session from session(), which signs in through connect()
 * when no live session is stored. It then binds a loopback port and runs the forwarder's listen
 * loop on a daemon thread. A tunnel's close, or a failed open, hands the share back through
 * Session.release, which disconnects the client when the count reaches zero.
 */
package t3.utils.ssh;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionDescriptor;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;

/**
 * Opens SSH tunnels for a connection's SSH settings. All tunnels of one SSH server and user share
 * one signed-in SSH session, which ends when its last tunnel is closed.
 */
public final class SshTunnelFactory {

	/** No tunnel: closing it does nothing. Where a socket has not opened a tunnel yet. */
	public static final SshTunnel DEFAULT = new SshTunnel() {
		@Override
		public InetAddress getLocalAddress() {
			return InetAddress.getLoopbackAddress();
		}

		@Override
		public int getLocalPort() {
			// -1 means that no local port is bound.
			return -1;
		}

		@Override
		public void close() {
		}

		@Override
		public String toString() {
			return "no SSH tunnel";
		}
	};

	private static final int CONNECT_TIMEOUT_MS = 15_000;
	/**
	 * Changes are made under a lock on this map, so the lookup, the put and the user count change
	 * together.
	 */
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

	private final SshTunnelConfig config;

	private SshTunnelFactory(SshTunnelConfig config) {
		this.config = config;
	}

	public static SshTunnelFactory forDescriptor(ConnectionDescriptor descriptor) {
		return new SshTunnelFactory(new SshSettings(descriptor));
	}

	public static SshTunnelFactory forConfig(SshTunnelConfig config) {
		return new SshTunnelFactory(config);
	}

	/**
	 * Forwards a free port of the loopback address to the host and port as the SSH server sees
	 * them (the host name is resolved there).
	 */
	public SshTunnel open(String remoteHost, int remotePort) throws TunnelException {
		if (StringUtils.isBlank(config.getHost())) {
			throw new TunnelException("No SSH server is set");
		}
		// The share is taken before anything is bound, so every IOException below can give it back
		// through release().
		Session session = session();
		try {
			ServerSocket local = new ServerSocket();
			local.setReuseAddress(true);
			// Port 0 lets the system pick a free port, and getLocalPort then reports the chosen
			// number to callers.
			local.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			Parameters parameters = new Parameters(local.getInetAddress().getHostAddress(), local.getLocalPort(), remoteHost,
					remotePort);
			LocalPortForwarder forwarder = session.client.newLocalPortForwarder(parameters, local);
			Tunnel tunnel = new Tunnel(session, forwarder, local, remoteHost + ":" + remotePort);
			// listen() blocks while it accepts connections and ends when the forwarder or socket
			// is closed, so it needs its own thread; the IOException it ends with is only logged.
			Thread thread = new Thread(() -> {
				try {
					forwarder.listen();
				} catch (IOException e) {
					Logger.debug("SSH forward {} ended: {}", tunnel, e.getMessage());
				}
			}, "SSH tunnel " + tunnel);
			// A daemon thread does not keep the JVM running while a tunnel is still open.
			thread.setDaemon(true);
			thread.start();
			return tunnel;
		} catch (IOException e) {
			// Giving back the share disconnects a session that was opened only for this call.
			session.release();
			throw new TunnelException("Cannot forward " + remoteHost + ":" + remotePort + " through " + config.getHost() + ": "
					+ e.getMessage(), e);
		}
	}

	/** The shared signed-in session to the SSH server, opening it when there is none. */
	private Session session() throws TunnelException {
		// Auth mode and key path are part of the key, so the same user on the same server with
		// another key gets a separate session.
		String key = config.getUsername() + "@" + config.getHost() + ":" + config.getPort() + "/" + config.getAuthMode() + "/"
				+ config.getPrivateKeyPath();
		synchronized (SESSIONS) {
			Session session = SESSIONS.get(key);
			// A stored session that has dropped or lost its sign-in is replaced, not reused.
			if (session != null && session.client.isConnected() && session.client.isAuthenticated()) {
				session.users++;
				return session;
			}
			// connect() runs while the lock is held, so other callers wait for it, up to the
			// connect timeout.
			session = new Session(key, connect());
			session.users++;
			SESSIONS.put(key, session);
			return session;
		}
	}

	private SSHClient connect() throws TunnelException {
		SSHClient client = new SSHClient();
		client.setConnectTimeout(CONNECT_TIMEOUT_MS);
		try {
			// The server's key is checked against the user's ~/.ssh/known_hosts: a key other than the one listed there
			// for the host is refused. A host not listed there is accepted, as the connection settings hold no host key.
			client.addHostKeyVerifier(new OpenSSHKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts")) {
				@Override
				protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key) {
					return true;
				}
			});
			client.connect(config.getHost(), config.getPort());
		} catch (IOException e) {
			// Disconnect failures are only logged, so the TunnelException keeps the original
			// cause.
			closeQuietly(client);
			throw new TunnelException("Cannot reach the SSH server " + config.getHost() + ":" + config.getPort() + ": "
					+ e.getMessage(), e);
		}
		try {
			if (config.getAuthMode() == AUTH_MODE.PRIVATE_KEY) {
				// Without the passphrase option, or with an empty passphrase, the key is loaded as
				// unencrypted.
				char[] passphrase = config.isUsePrivateKeyPassword() ? config.getPrivateKeyPassphrase().getChars() : null;
				KeyProvider key = passphrase == null || passphrase.length == 0 ? client.loadKeys(config.getPrivateKeyPath())
						: client.loadKeys(config.getPrivateKeyPath(), passphrase);
				client.authPublickey(config.getUsername(), key);
			} else {
				char[] password = config.getPassword().getChars();
				// A null password is sent as an empty one.
				client.authPassword(config.getUsername(), password == null ? new char[0] : password);
			}
			// Sends a keep-alive every 30 seconds on the shared connection.
			client.getConnection().getKeepAlive().setKeepAliveInterval(30);
			Logger.info("Signed in to the SSH server {}:{} as {}", config.getHost(), config.getPort(), config.getUsername());
			return client;
		} catch (IOException e) {
			closeQuietly(client);
			throw new TunnelException("The SSH server " + config.getHost() + " refused the sign-in of " + config.getUsername() + ": "
					+ e.getMessage(), e);
		}
	}

	private static void closeQuietly(SSHClient client) {
		try {
			client.disconnect();
		} catch (IOException e) {
			Logger.debug(e);
		}
	}

	private static final class Session {
		final String key;
		final SSHClient client;
		/**
		 * Number of open tunnels plus opens in progress; it is changed only under the map's lock.
		 */
		int users;

		Session(String key, SSHClient client) {
			this.key = key;
			this.client = client;
		}

		void release() {
			synchronized (SESSIONS) {
				// With two tunnels, the first close takes the count from 2 to 1 and keeps the
				// session; the second takes it to 0 and disconnects.
				if (--users <= 0) {
					// The two-argument remove drops the entry only if it still maps to this
					// session, so releasing a replaced session leaves its successor in place.
					SESSIONS.remove(key, this);
					closeQuietly(client);
				}
			}
		}
	}

	private static final class Tunnel implements SshTunnel {
		private final Session session;
		private final LocalPortForwarder forwarder;
		private final ServerSocket local;
		private final String remote;
		private boolean closed;

		Tunnel(Session session, LocalPortForwarder forwarder, ServerSocket local, String remote) {
			this.session = session;
			this.forwarder = forwarder;
			this.local = local;
			this.remote = remote;
		}

		@Override
		public InetAddress getLocalAddress() {
			return local.getInetAddress();
		}

		@Override
		public int getLocalPort() {
			return local.getLocalPort();
		}

		@Override
		public synchronized void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			// The finally block releases the share even if closing the forwarder or socket throws,
			// so the count stays right.
			try {
				forwarder.close();
				local.close();
			} finally {
				session.release();
			}
		}

		@Override
		public String toString() {
			return "127.0.0.1:" + local.getLocalPort() + " -> " + remote;
		}
	}
}
