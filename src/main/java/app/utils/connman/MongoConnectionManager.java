package app.utils.connman;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.gui.connection.ConnectionDialog;
import t3.eldanex.gui.ssh.config.keys.SshKey;

/**
 * The saved MongoDB connections and the connections opened from them.
 */
public final class MongoConnectionManager extends ConnectionStore {

	static final String FILE_NAME = "connections.xml";

	/**
	 * Volatile so that threads reading it outside the lock see a fully constructed manager.
	 */
	private static volatile MongoConnectionManager instance;

	/**
	 * A cached pool runs each concurrent test on its own thread. The threads are daemons, so a
	 * pending test does not keep the JVM alive.
	 */
	private final ListeningExecutorService tester = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "MongoConnectionManager-test");
		t.setDaemon(true);
		return t;
	}));

	private MongoConnectionManager() {
		super(FILE_NAME, ConnectionSettings::new);
	}

	public static MongoConnectionManager getInstance() {
		// The volatile field is read once into a local, and the lock is taken only while it is
		// still null.
		MongoConnectionManager manager = instance;
		if (manager == null) {
			synchronized (MongoConnectionManager.class) {
				// Checked again under the lock, because another thread may have created the
				// instance in the meantime.
				if (instance == null) {
					instance = new MongoConnectionManager();
				}
				manager = instance;
			}
		}
		return manager;
	}

	public static MongoConnectionManager getDefaultManager() {
		return getInstance();
	}

	/** This store, for callers that keep the manager and the stored list apart. */
	public ConnectionStore getConnectionStore() {
		return this;
	}

	/** The saved MongoDB connections. */
	public List<ConnectionSettings> getConnections() {
		return getConnectionDescriptors().stream()
				.filter(ConnectionSettings.class::isInstance)
				.map(ConnectionSettings.class::cast)
				.collect(Collectors.toList());
	}

	public List<ConnectionSettings> getSavedConnections() {
		return getConnections();
	}

	public List<ConnectionSettings> getConnectionList() {
		return getConnections();
	}

	/** The saved connection with that id, or null (also for a folder). */
	public ConnectionSettings findConnection(UUID id) {
		ConnectionDescriptor node = findNode(id);
		return node instanceof ConnectionSettings settings ? settings : null;
	}

	@Override
	public ConnectionSettings createConnection(UUID parentId) {
		return (ConnectionSettings) super.createConnection(parentId);
	}

	/**
	 * The settings a background job (a tool run) signs in with for a connection: the saved
	 * connection as it is now, so that changes since the job was set up apply; null when it was
	 * deleted. The connection keeps its secrets, so nothing is asked for.
	 */
	public ConnectionSettings authenticate(ConnectionSettings settings, Shell parent, boolean interactive) {
		// Only the id is used; parent and interactive are ignored. The result is null when the
		// saved connection is gone.
		return findConnection(settings.getId());
	}

	/** The open connection of a saved connection, or null. */
	public MongoServerConnection getConnection(UUID id) {
		return (MongoServerConnection) getOpenConnection(id);
	}

	/**
	 * Test Connection: opens a connection with settings that are not saved (it is not kept as an
	 * open connection; the caller closes it). A secret the SSH sign-in needs but the settings lack
	 * is asked for through the prompt; when the user gives none, no test is started (null).
	 *
	 * @param sshUsername the SSH user to sign in as instead of the settings' (blank: theirs)
	 */
	public ListenableFuture<DatabaseConnection> openTestConnection(ConnectionSettings settings, ProgressMonitor monitor,
			String sshUsername, ConnectionMatcher prompt) {
		if (settings.isSshEnabled()) {
			if (StringUtils.isNotBlank(sshUsername)) {
				// This changes the caller's settings object in place; a blank name keeps the user
				// already in the settings.
				settings.setSshUserName(sshUsername);
			}
			if (!askMissingSshSecret(settings, prompt)) {
				// The monitor is finished on every path: here, because no test runs, and in the
				// finally block below otherwise.
				monitor.finish();
				return null;
			}
		}
		return tester.submit(() -> {
			try {
				return MongoClientBuilder.getInstance().build(settings, null, monitor);
			} finally {
				monitor.finish();
			}
		});
	}

	/** False when a needed SSH secret is missing and the user gave none. */
	private static boolean askMissingSshSecret(ConnectionSettings settings, ConnectionMatcher prompt) {
		// Without a prompt, the test goes ahead with whatever secrets the settings hold.
		if (prompt == null) {
			return true;
		}
		if (settings.getSshAuthMode() == AuthMode.SSH_PRIVATE_KEY) {
			// With a private key, the user is asked only when the key uses a passphrase and none
			// is stored.
			if (!settings.isUseSshPrivateKeyPassword() || settings.getSshPrivateKeyPassword().isSet()) {
				return true;
			}
			SshKey key = new SshKey(java.nio.file.Path.of(settings.getSshPrivateKeyPath()));
			// The passphrase given is stored in the settings.
			return prompt.acceptsWithConsumer(key, null, null, passphrase -> settings.setSshPrivateKeyPassword((char[]) passphrase, true));
		}
		// Any other mode asks for the SSH password, and only when none is stored.
		if (settings.getSshPassword().isSet()) {
			return true;
		}
		return prompt.accepts(new SecretRequest(settings.getName(), "SSH password"), password -> settings.setSshPassword(password, false));
	}

	@Override
	protected boolean openEditor(Shell shell, ConnectionDescriptor node, List<ConnectionDescriptor> nodes) {
		// Folders have no editor, so this returns false for them.
		return node instanceof ConnectionSettings settings && new ConnectionDialog(shell, settings, nodes).open() == Window.OK;
	}

	@Override
	protected DatabaseConnection openConnection(ConnectionDescriptor descriptor, ProgressMonitor monitor) throws ConnectionError {
		if (!(descriptor instanceof ConnectionSettings settings)) {
			return super.openConnection(descriptor, monitor);
		}
		return MongoClientBuilder.getInstance().build(settings, null, monitor);
	}
}
