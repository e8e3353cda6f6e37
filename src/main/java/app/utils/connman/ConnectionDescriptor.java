package app.utils.connman;

import t3.utils.ssh.SshCredentialContainer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.share.QuickShareRecipient;
import app.share.credentials.ui.ConnectionCopyMode;
import t3.share.ShareResource;
import t3.eldanex.gui.widgets.filter.EldaNexFilter;
import t3.utils.connman.model.ServerEntry;
import t3.utils.crypto.MasterKey;
import t3.utils.proxy.ProxySettings;
import t3.utils.proxy.ProxyType;
import t3.utils.crypto.secret.PasswordReencryptor;
import t3.utils.crypto.secret.SecureValue;

/**
 * One entry of the connection list: a connection or a folder holding connections. Holds what
 * every kind of connection has (id, name, folder, user and password, SSH tunnel, read-only
 * lock, database filter); ConnectionSettings adds the MongoDB part.
 * <p>
 * Secrets (the user password and the SSH password and passphrase) are kept in the object while
 * {@link #useLocalSecrets} is set; otherwise they live in {@link SecretStore} under the id.
 */
public class ConnectionDescriptor implements ShareResource {

	/** The node of the connection list a folder starts out as. */
	private static final String DEFAULT_FOLDER_NAME = "Connections";

	/**
	 * The id is the SecretStore key, so copies that keep it share the same stored secrets.
	 */
	private UUID id = UUID.randomUUID();
	private String name = "";
	private UUID parentId;
	private UUID parentConnectionId;
	private Instant creationTime = Instant.now();
	private Instant lastAccessed;
	private boolean folder;
	private boolean sharedFolder;
	private boolean imported;
	private boolean temporary;

	/**
	 * True means secrets live in this object. False means the getters look in the SecretStore
	 * first.
	 */
	protected boolean useLocalSecrets = true;

	private String userName = "";
	private String databaseName = "";
	/**
	 * Secrets start as empty values, never null, and the setters keep them that way.
	 */
	private SecureValue userPassword = new SecureValue();
	private boolean persistPassword = true;
	private boolean passwordFlag;

	private boolean sshEnabled;
	private String sshHost = "";
	/**
	 * The default SSH port, and the fallback for an invalid port text.
	 */
	private int sshPort = 22;
	private String sshUserName = "";
	private AuthMode sshAuthMode = AuthMode.SSH_USER_AND_PASSWORD;
	private SecureValue sshPassword = new SecureValue();
	private String sshPrivateKeyPath = "";
	private SecureValue sshPrivateKeyPassword = new SecureValue();
	private boolean useSshPrivateKeyPassword;

	private ProxyType proxyType = ProxyType.NONE;
	private String proxyHost = "";
	private int proxyPort;

	private boolean tunnelled;
	private boolean needsSave;
	private boolean readLock;
	private boolean forceLock;
	private boolean restrictExport;

	private EldaNexFilter filterSettings = new EldaNexFilter();
	/** What of the credentials sharing the connection copies; set by the share dialog, not saved. */
	private transient ConnectionCopyMode copyMode = ConnectionCopyMode.DO_NOT_COPY;
	/**
	 * Final: copyConnectionInfo clears and refills it instead of sharing the other entry's list.
	 */
	private final List<ServerEntry> serverEntries = new ArrayList<>();

	public ConnectionDescriptor() {
	}

	/** A folder of the connection list. */
	public static ConnectionDescriptor folder(String name, UUID parentId) {
		ConnectionDescriptor folder = new ConnectionDescriptor();
		folder.folder = true;
		folder.name = name;
		folder.parentId = parentId;
		return folder;
	}

	/** The key of a node of the connection tree: its connection, database, name and kind. */
	public static String buildKey(ConnectionSettings connection, String database, String name,
			app.eldanex.gui.TreeNodeType type) {
		// With no connection the key starts with "/", for example "/db1/users/" followed by the
		// type.
		return (connection == null ? "" : connection.getId()) + "/" + database + "/" + name + "/" + type;
	}

	public static ConnectionDescriptor defaultFolder() {
		return folder(DEFAULT_FOLDER_NAME, null);
	}

	/**
	 * Copies the fields common to all connections; secrets only when asked.
	 */
	public ConnectionDescriptor copyConnectionInfo(final ConnectionDescriptor other, final boolean withSecrets) {
		// The id is copied too, so the copy uses the same SecretStore key.
		id = other.id;
		name = other.name;
		parentId = other.parentId;
		parentConnectionId = other.parentConnectionId;
		creationTime = other.creationTime;
		lastAccessed = other.lastAccessed;
		folder = other.folder;
		sharedFolder = other.sharedFolder;
		imported = other.imported;
		temporary = other.temporary;
		// Secret values and the copy mode are not taken here. Without withSecrets the copy keeps
		// its own secrets.
		useLocalSecrets = other.useLocalSecrets;
		userName = other.userName;
		databaseName = other.databaseName;
		persistPassword = other.persistPassword;
		passwordFlag = other.passwordFlag;
		sshEnabled = other.sshEnabled;
		sshHost = other.sshHost;
		sshPort = other.sshPort;
		sshUserName = other.sshUserName;
		sshAuthMode = other.sshAuthMode;
		sshPrivateKeyPath = other.sshPrivateKeyPath;
		useSshPrivateKeyPassword = other.useSshPrivateKeyPassword;
		proxyType = other.proxyType;
		proxyHost = other.proxyHost;
		proxyPort = other.proxyPort;
		tunnelled = other.tunnelled;
		readLock = other.readLock;
		forceLock = other.forceLock;
		restrictExport = other.restrictExport;
		// Both entries hold the same filter object.
		filterSettings = other.filterSettings;
		serverEntries.clear();
		// Only the list is new. Both entries hold the same ServerEntry objects.
		serverEntries.addAll(other.serverEntries);
		if (withSecrets) {
			copySecretsFrom(other);
		}
		return this;
	}

	/**
	 * Stores the other connection's secrets under this id and takes over its secret values.
	 */
	protected void copySecretsFrom(ConnectionDescriptor other) {
		// Reads through the other entry's getters, so its SecretStore values are used when it
		// keeps none locally.
		userPassword = new SecureValue(other.getUserPassword());
		sshPassword = new SecureValue(other.getSshPassword());
		sshPrivateKeyPassword = new SecureValue(other.getSshPrivateKeyPassword());
		// Stored under this entry's id, which after copyConnectionInfo is the other entry's id.
		updateSecrets();
	}

	/** Writes this connection's secrets to the SecretStore under its id. */
	protected void updateSecrets() {
		final String key = getIdString();
		SecretStore.INSTANCE.setPassword(key, userPassword);
		SecretStore.INSTANCE.setSSHPassword(key, sshPassword);
		SecretStore.INSTANCE.setSSHPrivateKeyPassphrase(key, sshPrivateKeyPassword);
	}

	/**
	 * Also removes the SecretStore entries. clearPasswords leaves them, so getters with
	 * useLocalSecrets off still find them.
	 */
	public void clearSecrets() {
		userPassword = new SecureValue();
		sshPassword = new SecureValue();
		sshPrivateKeyPassword = new SecureValue();
		SecretStore.INSTANCE.remove(getIdString());
	}

	public void clearPasswords() {
		userPassword = new SecureValue();
		sshPassword = new SecureValue();
		sshPrivateKeyPassword = new SecureValue();
	}

	/** Re-encrypts the stored secrets when the master key changes. */
	public void convertPasswords(final MasterKey oldKey, final MasterKey newKey) {
		// Only the values held in this object are re-encrypted. SecretStore entries are not
		// touched here.
		userPassword = PasswordReencryptor.reencrypt(userPassword, oldKey, newKey);
		sshPassword = PasswordReencryptor.reencrypt(sshPassword, oldKey, newKey);
		sshPrivateKeyPassword = PasswordReencryptor.reencrypt(sshPrivateKeyPassword, oldKey, newKey);
	}

	/**
	 * Copies the SecretStore entries of this connection to the new key.
	 */
	public void renameConnection(final String newName) {
		// Copies rather than moves, so the entries under the current id stay.
		SecretStore.INSTANCE.copy(getIdString(), newName);
	}

	/**
	 * Resolves a secret of this connection by its name in the SecretStore ("password",
	 * "sshPassword", ...); null when none is stored.
	 */
	protected SecureValue resolveSecret(String secretName) {
		return SecretStore.INSTANCE.get(getIdString(), secretName);
	}

	/**
	 * Whether the other object is the same connection with the same settings.
	 */
	public boolean equalsConnection(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ConnectionDescriptor other)) {
			return false;
		}
		// Only the fields listed count. The password is compared through getUserPassword, so it
		// comes from the SecretStore when not kept locally.
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name)
				&& Objects.equals(parentId, other.parentId)
				&& folder == other.folder
				&& sharedFolder == other.sharedFolder
				&& Objects.equals(userName, other.userName)
				&& Objects.equals(getDatabaseName(), other.getDatabaseName())
				&& persistPassword == other.persistPassword
				&& sshEnabled == other.sshEnabled
				&& Objects.equals(sshHost, other.sshHost)
				&& sshPort == other.sshPort
				&& Objects.equals(sshUserName, other.sshUserName)
				&& sshAuthMode == other.sshAuthMode
				&& Objects.equals(sshPrivateKeyPath, other.sshPrivateKeyPath)
				&& useSshPrivateKeyPassword == other.useSshPrivateKeyPassword
				&& readLock == other.readLock
				&& forceLock == other.forceLock
				&& restrictExport == other.restrictExport
				&& Objects.equals(getUserPassword(), other.getUserPassword());
	}

	/**
	 * Opens this connection. A folder cannot be opened.
	 */
	public DatabaseConnection createClient() throws ConnectionError {
		// Always throws in this class. Only overriding classes open a connection.
		throw new ConnectionError("\"" + name + "\" is a folder, not a connection");
	}

	public ConnectionDescriptor getConnectionCopy() {
		return new ConnectionDescriptor().copyConnectionInfo(this, false);
	}

	public QuickShareRecipient getConnectionType() {
		// Always null in this class.
		return null;
	}

	// ---- identity ----

	public UUID getId() {
		return id;
	}

	public String getIdString() {
		return id.toString();
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setUniqueId(UUID id) {
		setId(id);
	}

	public void setConnectionId(UUID id) {
		setId(id);
	}

	/** The text that identifies what this entry connects to; folders have only their name. */
	public String getConnectionId() {
		return getIdString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null becomes "", so labels and toString get text.
		this.name = name == null ? "" : name;
	}

	/** A connection is quick-shared under its name. */
	@Override
	public String getShareName() {
		return getName();
	}

	public String getDisplayName() {
		return name;
	}

	/** The name, with the server shown after it when asked. */
	public String formatName(boolean withHost) {
		// Folders never show a host. A connection named Prod with no servers shows "Prod [none]".
		return withHost && !folder ? name + " [" + getDisplayHost() + "]" : name;
	}

	public String getLabel(boolean withHost) {
		return formatName(withHost);
	}

	public String toDisplayString(boolean withHost) {
		return formatName(withHost);
	}

	public String toFullString(boolean withHost) {
		return formatName(withHost);
	}

	/** The server part of the label; "none" when there is no server. */
	public String getDisplayHost() {
		// Only the first server is shown.
		return serverEntries.isEmpty() ? "none" : serverEntries.get(0).getAddress();
	}

	public Instant getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Instant creationTime) {
		this.creationTime = creationTime;
	}

	public Instant getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(Instant lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	// ---- place in the connection list ----

	public UUID getParentId() {
		return parentId;
	}

	public void setParentId(UUID parentId) {
		this.parentId = parentId;
	}

	public void setFolderId(UUID folderId) {
		setParentId(folderId);
	}

	/** For a connection to one member of a replica set: the connection it was made from. */
	public UUID getParentConnectionId() {
		return parentConnectionId;
	}

	public void setParentConnectionId(UUID parentConnectionId) {
		this.parentConnectionId = parentConnectionId;
	}

	public boolean isFolder() {
		return folder;
	}

	void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isGroup() {
		return folder;
	}

	public boolean isSharedFolder() {
		// Only a folder can be shared. The flag is ignored on a connection.
		return folder && sharedFolder;
	}

	public void setSharedFolder(boolean sharedFolder) {
		this.sharedFolder = sharedFolder;
	}

	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	// ---- servers ----

	public List getServerAddresses() {
		// A new list on each call, so editing it does not change the servers.
		List list = new ArrayList();
		serverEntries.forEach(e -> list.add(e.getAddress()));
		return list;
	}

	public List<ServerEntry> getServerEntries() {
		// The live list: changes go straight into this entry.
		return serverEntries;
	}

	/** Replaces the servers with this one. */
	public void setServerAddress(ServerEntry server) {
		serverEntries.clear();
		if (server != null) {
			serverEntries.add(server);
		}
	}

	public List getServerAddressStrings() {
		return getServerAddresses();
	}

	/** The servers. */
	public List<ServerEntry> getHosts() {
		List<ServerEntry> hosts = new ArrayList<>();
		for (Object address : getServerAddresses()) {
			// Each result is a new ServerEntry parsed from the address text.
			hosts.add(ServerEntry.parse(String.valueOf(address)));
		}
		return hosts;
	}

	/** Where the connection goes, as its servers. */
	public String getUri() {
		return getHostString();
	}

	/** The servers joined with commas. */
	public String getHostString() {
		// Empty text when there are no servers.
		return String.join(",", getHosts().stream().map(ServerEntry::getAddress).toList());
	}

	/**
	 * The values that tell two connections apart in lists (user and servers); the collection is
	 * mutable, subclasses add to it.
	 */
	public Collection getConnectionProperties() {
		// A new mutable collection on each call, so subclasses can append to it.
		Collection collection = new ArrayList();
		collection.add(userName);
		collection.addAll(getServerAddresses());
		return collection;
	}

	public boolean hasAuthMechanism() {
		// Any non-empty user name counts, including one made only of spaces.
		return StringUtils.isNotEmpty(userName);
	}

	public boolean isUserAuth() {
		return hasAuthMechanism();
	}

	public boolean isSrv() {
		return false;
	}

	// ---- user ----

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	/** The database the connection's user is defined in. */
	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName == null ? "" : databaseName;
	}

	public boolean hasUser() {
		return StringUtils.isNotEmpty(getUserName());
	}

	public boolean hasUsername() {
		return hasUser();
	}

	public SecureValue getUserPassword() {
		// With secrets kept elsewhere, a stored value wins, and the held value is the fallback
		// when nothing is stored. The SSH getters follow the same rule.
		if (useLocalSecrets) {
			return userPassword;
		}
		SecureValue stored = SecretStore.INSTANCE.getPassword(getIdString());
		return stored == null ? userPassword : stored;
	}

	/**
	 * The value held in this object, without the SecretStore lookup.
	 */
	SecureValue getUserPasswordSecret() {
		return userPassword;
	}

	void setUserPassword(SecureValue password) {
		this.userPassword = password == null ? new SecureValue() : password;
	}

	public boolean hasUserPassword() {
		return getUserPassword().isSet();
	}

	public boolean hasPassword() {
		return hasUserPassword();
	}

	/** Whether the connection signs in with a user name that sharing may copy without the password. */
	public boolean supportsUsernameCopy() {
		return true;
	}

	public ConnectionCopyMode getCopyMode() {
		return copyMode;
	}

	public void setCopyMode(ConnectionCopyMode copyMode) {
		this.copyMode = copyMode;
	}

	/**
	 * Sets the user's password; persistPassword says whether it is saved with the connection.
	 */
	public void setPassword(char[] password, boolean persistPassword) {
		// persistPassword also decides whether the converter writes the SSH secrets.
		this.userPassword = new SecureValue(password);
		this.persistPassword = persistPassword;
	}

	public boolean isPersistPassword() {
		return persistPassword;
	}

	public void setPersistPassword(boolean persistPassword) {
		this.persistPassword = persistPassword;
	}

	/** Whether the password of the connection's key material (its client certificate) is saved. */
	public boolean isPasswordFlag() {
		return passwordFlag;
	}

	public void setPasswordFlag(boolean passwordFlag) {
		this.passwordFlag = passwordFlag;
	}

	// ---- SSH tunnel ----

	public boolean isSshEnabled() {
		return sshEnabled;
	}

	public void setSshEnabled(boolean sshEnabled) {
		this.sshEnabled = sshEnabled;
	}

	public boolean isUseSsh() {
		return isSshEnabled();
	}

	public void setUseSsh(boolean useSsh) {
		setSshEnabled(useSsh);
	}

	public boolean isSshTunnelEnabled() {
		// Enabled but with no host counts as no tunnel.
		return isSshEnabled() && StringUtils.isNotEmpty(sshHost);
	}

	public boolean usesSshTunnel() {
		return isSshTunnelEnabled();
	}

	public boolean isUsingSshTunnel() {
		return isSshTunnelEnabled();
	}

	public String getSshHost() {
		return sshHost;
	}

	public void setSshHost(String sshHost) {
		// Null becomes "", and the host is trimmed.
		this.sshHost = sshHost == null ? "" : sshHost.trim();
	}

	public String getSshAddress() {
		return getSshHost();
	}

	public void setSshAddress(String sshAddress) {
		setSshHost(sshAddress);
	}

	public int getSshPort() {
		return sshPort;
	}

	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}

	/** From a text field; a blank or invalid port keeps 22. */
	public void setSshPort(String sshPort) {
		try {
			// " 2222 " gives 2222, while "", "ssh" or a number past int range gives 22. A parsed 0
			// or negative value is kept.
			this.sshPort = Integer.parseInt(StringUtils.trimToEmpty(sshPort));
		} catch (NumberFormatException e) {
			this.sshPort = 22;
		}
	}

	public String getSshUser() {
		return sshUserName;
	}

	public String getSshUserName() {
		return sshUserName;
	}

	public void setSshUserName(String sshUserName) {
		this.sshUserName = sshUserName == null ? "" : sshUserName;
	}

	public void setSshUsername(String sshUserName) {
		setSshUserName(sshUserName);
	}

	public AuthMode getSshAuthMode() {
		return sshAuthMode;
	}

	public void setSshAuthMode(AuthMode sshAuthMode) {
		this.sshAuthMode = sshAuthMode;
	}

	/** From an SSH sign-in mode (as imported connections give it). */
	public void setSshAuthMode(SshCredentialContainer.AUTH_MODE mode) {
		// Every mode except PRIVATE_KEY maps to user and password.
		this.sshAuthMode = mode == SshCredentialContainer.AUTH_MODE.PRIVATE_KEY ? AuthMode.SSH_PRIVATE_KEY : AuthMode.SSH_USER_AND_PASSWORD;
	}

	public SecureValue getSshPassword() {
		if (useLocalSecrets) {
			return sshPassword;
		}
		SecureValue stored = SecretStore.INSTANCE.getSSHPassword(getIdString());
		return stored == null ? sshPassword : stored;
	}

	protected SecureValue getSshPasswordSecret() {
		return sshPassword;
	}

	protected void setSshPasswordSecret(SecureValue password) {
		this.sshPassword = password == null ? new SecureValue() : password;
	}

	public void setSshPassword(char[] password, boolean persist) {
		this.sshPassword = new SecureValue(password);
		// The SSH password shares persistPassword with the user password, so setting it here
		// changes both.
		this.persistPassword = persist;
	}

	public String getSshPrivateKeyPath() {
		return sshPrivateKeyPath;
	}

	public void setSshPrivateKeyPath(String sshPrivateKeyPath) {
		this.sshPrivateKeyPath = sshPrivateKeyPath == null ? "" : sshPrivateKeyPath;
	}

	public SecureValue getSshPrivateKeyPassword() {
		if (useLocalSecrets) {
			return sshPrivateKeyPassword;
		}
		SecureValue stored = SecretStore.INSTANCE.getSSHPrivateKeyPassphrase(getIdString());
		return stored == null ? sshPrivateKeyPassword : stored;
	}

	protected SecureValue getSshPrivateKeyPasswordSecret() {
		return sshPrivateKeyPassword;
	}

	protected void setSshPrivateKeyPasswordSecret(SecureValue passphrase) {
		this.sshPrivateKeyPassword = passphrase == null ? new SecureValue() : passphrase;
	}

	public void setSshPrivateKeyPassword(char[] passphrase, boolean use) {
		this.sshPrivateKeyPassword = new SecureValue(passphrase);
		this.useSshPrivateKeyPassword = use;
	}

	public boolean isUseSshPrivateKeyPassword() {
		return useSshPrivateKeyPassword;
	}

	public void setUseSshPrivateKeyPassword(boolean useSshPrivateKeyPassword) {
		this.useSshPrivateKeyPassword = useSshPrivateKeyPassword;
	}

	/** Whether the connection goes through a tunnel of any kind. */
	public boolean isTunnelled() {
		// Either the tunnelled flag or an SSH tunnel with a host counts.
		return tunnelled || isSshTunnelEnabled();
	}

	public void setTunnelled(boolean tunnelled) {
		this.tunnelled = tunnelled;
	}

	// ---- network proxy ----

	public ProxyType getProxyType() {
		return proxyType;
	}

	public void setProxyType(ProxyType proxyType) {
		this.proxyType = proxyType == null ? ProxyType.NONE : proxyType;
	}

	public ProxyType getProxyProtocol() {
		return getProxyType();
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost == null ? "" : proxyHost.trim();
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/** The proxy the connection goes through. */
	public ProxySettings getProxy() {
		return ProxySettings.of(proxyType, proxyHost, proxyPort);
	}

	/** A SOCKS proxy with a host and port. */
	public boolean usesProxy() {
		// Only SOCKS counts. An empty host or port 0 means no proxy.
		return proxyType == ProxyType.SOCKS && !proxyHost.isEmpty() && proxyPort != 0;
	}

	// ---- saving ----

	/** Set when a stored entry was changed while it was read (an upgrade), so it is saved again. */
	public boolean isNeedsSave() {
		return needsSave;
	}

	public void setNeedsSave(boolean needsSave) {
		this.needsSave = needsSave;
	}

	public boolean isUseLocalSecrets() {
		return useLocalSecrets;
	}

	public void setUseLocalSecrets(boolean useLocalSecrets) {
		this.useLocalSecrets = useLocalSecrets;
	}

	// ---- read-only lock ----

	public boolean isReadOnly() {
		// forceLock keeps the entry read-only, so clearing readLock alone does not unlock it.
		return readLock || forceLock;
	}

	public void setReadLock(boolean readLock) {
		this.readLock = readLock;
	}

	public boolean isLocked() {
		return forceLock;
	}

	public boolean isReadOnlyLocked() {
		return isReadOnly();
	}

	public boolean isRestricted() {
		// Covers read-only entries as well as restricted export.
		return isReadOnly() || restrictExport;
	}

	public boolean isForceLock() {
		return forceLock;
	}

	public void setForceLock(boolean forceLock) {
		this.forceLock = forceLock;
	}

	public boolean isRestrictExport() {
		return restrictExport;
	}

	public void setRestrictExport(boolean restrictExport) {
		this.restrictExport = restrictExport;
	}

	// ---- database filter ----

	public EldaNexFilter getFilterSettings() {
		return filterSettings;
	}

	public void setFilterSettings(EldaNexFilter filterSettings) {
		// Null becomes a new empty filter, so the getter never returns null after this.
		this.filterSettings = filterSettings == null ? new EldaNexFilter() : filterSettings;
	}

	@Override
	public String toString() {
		// Only the name, which is empty for a new entry.
		return name;
	}
}
