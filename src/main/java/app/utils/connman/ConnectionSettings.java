/*
 * Holds the editable description of one MongoDB connection: the servers for each cluster type,
 * authentication, TLS and client certificates, timeouts, shell and tool choices, Kerberos and OIDC
 * options, and query preferences for the UI. Most values live in plain fields or in small holder
 * objects (credentials, sslSettings, rootCaSettings, poolSettings, readSettings, sshSettings,
 * oidcSettings), and many public accessors are alternate names that reach the same storage.
 * copyFrom runs the base-class copy and then six private copy helpers. Secret values are read from
 * the fields or from SecretStore, depending on useLocalSecrets. renameConnection, updateSecrets
 * and copySecretsFrom keep the SecretStore entries, which are keyed by the id string, in step with
 * the fields. equalsConnection compares settings through chained equalsPart helpers, and
 * createClient hands the whole object to MongoClientBuilder.
 */
package app.utils.connman;

import com.google.common.collect.Lists;
import com.mongodb.WriteConcern;
import com.mongodb.connection.ClusterConnectionMode;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import t3.utils.connman.model.ServerEntry;
import t3.utils.crypto.MasterKey;
import t3.utils.crypto.secret.PasswordReencryptor;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.actions.MenuAction;
import t3.utils.tools.ToolVersion;
import t3.utils.tools.ToolBinary;
import t3.utils.shell.ShellBinary;
import t3.utils.shell.ShellVersion;
import t3.utils.settings.AiSettingsChecker;
import app.utils.FeatureFlag;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshSettings;
import t3.utils.ssh.SshTool;
import t3.utils.ssh.SshTunnelConfig;
import t3.utils.ssl.CertificateTrust;
import app.utils.connman.mongodb.TlsVersion;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.share.QuickShareRecipient;
import app.utils.connman.ConnectionDescriptor;
import t3.eldanex.gui.widgets.filter.EldaNexFilter;
import t3.utils.connman.id.ConnectionIdFactory;

/**
 * Extends ConnectionDescriptor and overrides its hooks for copying, secrets, equality, display
 * host and tunnelling; the transient ids at the end of the field list are still carried by
 * copyFrom, so copies made in memory keep them.
 */
public final class ConnectionSettings extends ConnectionDescriptor {
  private String username;
  private int maxPoolSize;
  UriScheme connectionScheme;
  ClusterType clusterType;
  private ServerEntry standaloneAddress;
  /**
   * Null means "not chosen": resolveConnectionMode then derives SINGLE or MULTIPLE from
   * clusterType, while getConnectionMode and the equality check see the raw null.
   */
  private ClusterConnectionMode connectionMode;
  private List<ServerEntry> shardAddresses;
  /**
   * Read preference for replica set mode; getReplicaSetReadPreference and getReplicaSetEndpoint
   * both return this field.
   */
  ReadPreferenceMode proxyType;

  private String srvHost = "";
  String appName;

  private String replicaSetName = "";
  /**
   * Host strings in the order they were stored, duplicates included; getReplicaSetHostArray and
   * everything built on it read a sorted copy without duplicates.
   */
  private String[] replicaSetHosts;
  AuthMechanism authMechanism;
  private int connectTimeoutMs;
  private int maxWaitTimeMs;
  private int serverSelectionTimeoutMs;
  /**
   * Read preference used in sharded cluster mode, returned by getShardedClusterReadPreference.
   */
  ReadPreferenceMode tlsMode;
  String authSource;
  /**
   * Read preference used for an SRV replica set, returned by getSrvReplicaSetReadPreference.
   */
  ReadPreferenceMode secondaryTlsMode;
  /**
   * Read preference tag sets as a raw list; setReadPreferenceTagSets turns null into an empty
   * list, and getExtraOptionsString turns it into JSON through ConnectionUtils.tagSetsToJson.
   */
  private List extraOptions;
  private boolean loadBalanced;
  private int serverMaxRetries;
  private SslContextHolder sslContextHolder;
  /**
   * Plain copy of the session token; getSessionToken prefers the SecretStore entry unless
   * useLocalSecrets is set, and getSessionTokenField and getAwsSessionToken bypass that lookup.
   */
  private String sessionToken;
  private final PoolSettings poolSettings = new PoolSettings();
  private final RootCaSettings rootCaSettings = new RootCaSettings();

  private String databaseName;
  private final ToolSettings sslSettings = new ToolSettings();
  /**
   * Holder for the password, certificate paths, credential file bytes, certificate trust, protocol
   * and several flags; it is package-visible so the static equality helpers can reach it on both
   * objects.
   */
  final DocumentPath credentials = new DocumentPath();

  private boolean retryWrites;
  private WriteConcern writeConcern;
  private boolean retryReads;

  private boolean compressionEnabled;
  private boolean directConnection;
  private boolean copyFlag;
  private boolean sharedFlagQ;
  private boolean sharedFlagR;

  private final ReadSettings readSettings = new ReadSettings();
  /**
   * Enabled, read-only and tunnelled flags; copySshFields copies all three, while equalsPartQ
   * compares only the enabled flag.
   */
  private final ConnectionFlags sshSettings = new ConnectionFlags();

  // Values that the connection dialog, the store and the shell use under their own names.
  private String ci6Value = "";
  boolean bundledToolVersionReset;
  private String srvReplicaSetName = "";
  private String srvServiceName = "mongodb";
  private int socketTimeoutMs;
  private String kerberosKdc = "";
  private String kerberosRealm = "";
  private String kerberosServiceName = "mongodb";
  private boolean kerberosHostnameCanonicalization;
  private boolean useMongoRcFile;
  private String mongoRcFilePath = "";
  /**
   * When true, the global setting governs the initial document count and initDocNum is kept but
   * ignored; setUseGlobalInitDocNum maps null to true.
   */
  private boolean useGlobalInitDocNum = true;
  private int initDocNum = 50;
  /**
   * Boxed so that "not set" (null) is distinct from false; equalsPartR compares it with
   * Objects.equals, so null and FALSE count as different.
   */
  private Boolean autoRunQueries;
  private boolean enableQueryAssist = true;
  /**
   * Replaced rather than mutated by copyCallerFields, which builds a new HistorySetting from the
   * source, so two copies do not share one instance.
   */
  private HistorySetting historySetting = new HistorySetting();
  private final OidcSettings oidcSettings = new OidcSettings();
  private boolean targetEndpointTrusted;
  private boolean useIdTokenForOidc;
  /** Set for connections loaded from the Access Manager; not stored. */
  private transient UUID accessManagerId;
  private transient String cloudId;

  /**
   * Defaults describe a standalone server on localhost at the standard MongoDB port, with no
   * chosen connection mode, retryable writes on, retryable reads off and acknowledged writes.
   */
  public ConnectionSettings() {
    username = "admin";
    maxPoolSize = ConnectionDefaults.getZero();
    connectionScheme = UriScheme.DEFAULT;

    clusterType = ClusterType.DEFAULT;
    connectionMode = null; // Lazily evaluated
    standaloneAddress = new ServerEntry("localhost", 27017);
    // Assigned first so the field is never null, then replaced two lines below by a one-entry
    // unmodifiable list built through setShardAddresses.
    shardAddresses = Collections.emptyList();
    setServerAddress(new ServerEntry("localhost", 27017));
    setShardAddresses(new ServerEntry("localhost", 27017));
    proxyType = ReadPreferenceMode.DEFAULT;
    replicaSetHosts = new String[0];
    authMechanism = AuthMechanism.DEFAULT;
    connectTimeoutMs = 5000;
    maxWaitTimeMs = ConnectionDefaults.getMaxIdleMs();
    serverSelectionTimeoutMs = 10000;
    srvHost = "";
    appName = "";
    retryWrites = true;
    retryReads = false;
    tlsMode = ReadPreferenceMode.DEFAULT;
    authSource = "";
    secondaryTlsMode = ReadPreferenceMode.DEFAULT;
    writeConcern = WriteConcern.ACKNOWLEDGED;
    databaseName = "";
    compressionEnabled = true;
    directConnection = true;
    extraOptions = Collections.emptyList();
    loadBalanced = true;
    // Only takes effect when loadBalanced is false; with the default loadBalanced = true,
    // getEffectiveMaxRetries returns the global default instead of this -1.
    serverMaxRetries = -1;
    sslContextHolder = new SslContextHolder(SslContextScope.GLOBAL_DEFAULT);
    sessionToken = null;
    sharedFlagQ = false;
    sharedFlagR = false;
  }

  /**
   * Field initializers run before this body, so every holder object exists when copyFrom writes
   * into it; secrets are copied too (copySecrets = true).
   */
  public ConnectionSettings(final ConnectionSettings original) {
    copyFrom(original, true);
  }

  /**
   * Looks up the vault entry stored under a connection's id string without needing a
   * ConnectionSettings instance; getVaultSettings reads the same store with this object's id
   * string.
   */
  public static MenuAction vaultFor(final String connectionIdAsString) {
    return VaultStore.get(connectionIdAsString);
  }

  /**
   * Delegates to copyFrom, so copying from any descriptor that is not a ConnectionSettings throws
   * IllegalArgumentException instead of copying only the base fields.
   */
  @Override
  public ConnectionDescriptor copyConnectionInfo(final ConnectionDescriptor other, final boolean withSecrets) {
    return copyFrom(other, withSecrets);
  }

  /**
   * Returns this so calls can be chained; duplicate and the copy constructor depend on every field
   * group being written here.
   */
  public ConnectionSettings copyFrom(final ConnectionDescriptor originalObject, final boolean copySecrets) {
    if (originalObject instanceof ConnectionSettings) {
      final ConnectionSettings other = (ConnectionSettings) originalObject;

      // The base-class fields are copied first; the helpers below then copy the fields this class
      // adds, several of them through setters that write into the holder objects.
      super.copyConnectionInfo(other, copySecrets);

      copyConnectionFields(other);
      copyPoolFields(other);
      copySslFields(other);
      copySshFields(other);
      copyReadFields(other);
      copyCallerFields(other);
      // Runs after the helpers have already copied the password and token, so a copy without
      // secrets ends with an empty SecureValue and a null token while keeping everything else.
      if (!copySecrets) {
        storePassword(new SecureValue());
        sessionToken = null;
      }
    } else {
      throw new IllegalArgumentException("Can only copy from a MongoConnectionInfo");
    }

    return this;
  }

  /**
   * Copies user, pool size, read preference, hosts, auth mechanism, root CA texts and the
   * credentials holder's values.
   */
  private void copyConnectionFields(final ConnectionSettings other) {
    username = other.username;
    setCompressionEnabled(other.isCompressionEnabled());
    maxPoolSize = other.maxPoolSize;

    proxyType = other.proxyType;
    // The same array object is assigned; the setters in this class install a new array rather than
    // write into the old one.
    replicaSetHosts = other.replicaSetHosts;
    authMechanism = other.authMechanism;
    rootCaSettings.setRootCaThree(other.rootCaSettings.getRootCaThree());
    rootCaSettings.setRootCaTwo(other.rootCaSettings.getRootCaTwo());
    rootCaSettings.setRootCaOne(other.rootCaSettings.getRootCaOne());

    setClientCertPath(other.getClientCertPath());
    // getPassword on the source resolves through SecretStore unless the source uses local secrets,
    // so the copy's field receives the effective password rather than the source's raw field.
    storePassword(other.getPassword());
    setCredentialsSet(other.isCredentialsSet());
    setRootCaPath(other.getRootCaPath());

    setCredentialsBytes(other.credentials.getCredentialsBytes());
    setConnectionSecret(other.getCredentialsPassword());
  }

  /**
   * Copies the timeouts, write concern, SRV host, app name, retryable writes and the tool entries
   * kept in sslSettings.
   */
  private void copyPoolFields(final ConnectionSettings other) {
    setCredentialsFlag(other.isCredentialsFlag());
    connectTimeoutMs = other.connectTimeoutMs;
    maxWaitTimeMs = other.maxWaitTimeMs;
    serverSelectionTimeoutMs = other.serverSelectionTimeoutMs;

    writeConcern = other.writeConcern;
    setSocketTimeoutString(other.getSocketTimeoutString());
    rootCaSettings.setRootCaFlag(other.rootCaSettings.isRootCaFlag());
    srvHost = other.srvHost;
    appName = other.appName;
    retryWrites = other.retryWrites;

    sslSettings.setSslEnabled(other.sslSettings.isSslEnabled());
    sslSettings.setBundledDumpTool(other.sslSettings.getBundledDumpTool());
    sslSettings.setPrimaryTool(other.sslSettings.getPrimaryTool());
    sslSettings.setSecondaryTool(other.sslSettings.getSecondaryTool());
    sslSettings.setTertiaryTool(other.sslSettings.getTertiaryTool());
    sslSettings.setSslOcspEnabled(other.isSslOcspEnabled());
    sslSettings.setSslKeyStorePassword(other.getSslKeyStorePassword());
    sslSettings.setSslSocketTimeout(other.getSslSocketTimeout());
  }

  /**
   * Copies topology (cluster type, scheme, standalone and shard entries), read preferences, auth
   * source, flags, the vault entry and further tool and TLS settings.
   */
  private void copySslFields(final ConnectionSettings other) {
    clusterType = other.clusterType;
    connectionScheme = other.connectionScheme;
    // setShardAddressList always stores an unmodifiable list, so sharing the reference lets
    // neither object change the other's entries through the list.
    shardAddresses = other.shardAddresses;
    standaloneAddress = other.standaloneAddress;

    authSource = other.authSource;
    replicaSetName = other.replicaSetName;

    tlsMode = other.tlsMode;

    secondaryTlsMode = other.secondaryTlsMode;

    compressionEnabled = other.compressionEnabled;
    directConnection = other.directConnection;
    credentials.setCertificateType(other.credentials.getCertificateType());
    // Reads the vault entry under the source's id string and writes it under this object's id
    // string in VaultStore, which lives outside both objects.
    setVaultSettings(other.getVaultSettings());

    sslSettings.setSslInvalidHostAllowed(other.sslSettings.isSslInvalidHostAllowed());
    sslSettings.setRestoreToolCache(other.sslSettings.getRestoreToolCache());
    sslSettings.setCustomDumpTool(other.getCustomDumpTool());

    sslSettings.setShellTool(other.getShellTool());
    // Stores what findDumpTool returns for AiSettingsChecker.getDefaults() on the source, not the
    // source's raw dump tool; the restore tool on the next line is handled the same way.
    sslSettings.setDumpTool(other.getDefaultDumpTool());
    sslSettings.setRestoreTool(other.getDefaultRestoreTool());

    extraOptions = other.extraOptions;
    loadBalanced = other.loadBalanced;
    serverMaxRetries = other.serverMaxRetries;

    sslSettings.setCustomRestoreTool(other.getCustomRestoreTool());

    // The raw token field is copied here; copyFrom nulls it afterwards when secrets are not
    // wanted.
    sessionToken = other.sessionToken;
    sslSettings.setSslEnabledFlag(other.isSslEnabledFlag());

    poolSettings.setPoolSize(other.getPoolSize());
    retryReads = other.retryReads;
    sslContextHolder = other.sslContextHolder;
  }

  /**
   * Copies the options the dialog, store and shell reach under their own names; these plain fields
   * have no holder object except historySetting and oidcSettings.
   */
  private void copyCallerFields(final ConnectionSettings other) {
    ci6Value = other.ci6Value;
    srvReplicaSetName = other.srvReplicaSetName;
    srvServiceName = other.srvServiceName;
    socketTimeoutMs = other.socketTimeoutMs;
    kerberosKdc = other.kerberosKdc;
    kerberosRealm = other.kerberosRealm;
    kerberosServiceName = other.kerberosServiceName;
    kerberosHostnameCanonicalization = other.kerberosHostnameCanonicalization;
    useMongoRcFile = other.useMongoRcFile;
    mongoRcFilePath = other.mongoRcFilePath;
    useGlobalInitDocNum = other.useGlobalInitDocNum;
    initDocNum = other.initDocNum;
    autoRunQueries = other.autoRunQueries;
    enableQueryAssist = other.enableQueryAssist;
    // Builds a new history object from the source so later edits on either connection do not show
    // in the other.
    historySetting = new HistorySetting(other.historySetting);
    // oidcSettings is final, so its values are copied into this object's own instance instead of
    // assigning the source's instance.
    oidcSettings.copyFrom(other.oidcSettings);
    targetEndpointTrusted = other.targetEndpointTrusted;
    useIdTokenForOidc = other.useIdTokenForOidc;
  }

  /**
   * Copies the tunnelled state and the two read-setting flags; equalsPartO and equalsPartP compare
   * the same values.
   */
  private void copyReadFields(final ConnectionSettings other) {
    // isTunnelled on the source returns true whenever TunnelDetector reports a tunnel, so the copy
    // stores that effective value as its own flag.
    setTunnelled(other.isTunnelled());
    readSettings.setReadSettingFlag(other.isReadSettingFlag());
    readSettings.setReadSettingFlag2(other.isReadSettingFlag2());
  }

  /**
   * Despite the parameter name, also copies the database name and the two shared flags alongside
   * the SSH holder.
   */
  private void copySshFields(final ConnectionSettings originalConnection) {
    databaseName = originalConnection.databaseName;
    sharedFlagQ = originalConnection.sharedFlagQ;
    sharedFlagR = originalConnection.sharedFlagR;
    sshSettings.setEnabled(originalConnection.sshSettings.isEnabled());
    sshSettings.setReadOnly(originalConnection.sshSettings.isReadOnly());
    sshSettings.setTunnelled(originalConnection.sshSettings.isTunnelled());
    // Transient ids are copied so copies made in memory, for example by cloneWithServer, still
    // point at the same managed connection.
    accessManagerId = originalConnection.accessManagerId;
    cloudId = originalConnection.cloudId;
  }

  /**
   * Gets the server addresses configured for the current cluster type.
   */
  @Override
  public List getServerAddresses() {
    // Each cluster type reads a different field; example: with DNS_SEEDLIST and srvHost
    // "cluster0.example.net" the result is that one string, and with an empty srvHost it is an
    // empty list.
    switch (clusterType) {
      case DNS_SEEDLIST:
        return StringUtils.isEmpty(srvHost) ? Collections.emptyList() : Collections.singletonList(srvHost);
      case STANDALONE: {
        // A new mutable list is built on each call, holding only the standalone entry's address.
        List list = new ArrayList();
        list.add(standaloneAddress.getAddress());
        return list;
      }
      case SHARDED_CLUSTER:
        // Null entries are filtered out again here, although setShardAddressList already drops
        // them.
        return (List) shardAddresses.stream().filter(Objects::nonNull).map(ServerEntry::getAddress).collect(Collectors.toList());
      default:
        return super.getServerAddresses();
    }
  }

  @Override
  public Collection getConnectionProperties() {
    // Appends to the collection the base class returns, so that collection must accept additions;
    // example: SSH host "gw" and port 22 add the entry "gw:22" after the auth source name and SSH
    // user.
    final Collection collection = super.getConnectionProperties();
    collection.add(getAuthSourceName());
    collection.add(getSshUser());
    collection.add(getSshHost() + ":" + getSshPort());
    return collection;
  }

  /**
   * Copies the root CA path, client certificate path, certificate password and session token from
   * the SecretStore key of this connection to newName; the entries under the old key are not
   * removed.
   */
  @Override
  public void renameConnection(final String newName) {
    super.renameConnection(newName);

    // Read after super.renameConnection, so the source key is whatever id string this connection
    // has once the base rename has run.
    final String oldName = getIdString();

    SecretStore.INSTANCE.setRootCAPath(newName, SecretStore.INSTANCE.getRootCAPath(oldName));
    SecretStore.INSTANCE.setClientCertPath(newName, SecretStore.INSTANCE.getClientCertPath(oldName));
    SecretStore.INSTANCE.setSSLClientCertPassword(newName, SecretStore.INSTANCE.getSSLClientCertPassword(oldName));
    SecretStore.INSTANCE.setSessionToken(newName, SecretStore.INSTANCE.getSessionToken(oldName));
  }

  @Override
  protected void updateSecrets() {
    super.updateSecrets();

    final String connectionId = getIdString();
    SecretStore.INSTANCE.setSSLClientCertPassword(connectionId, getPassword());
    SecretStore.INSTANCE.setSessionToken(connectionId, getSessionToken());
  }

  @Override
  public void clearSecrets() {
    // With team-sharing password copy enabled, the method returns before the base class runs, so
    // no secret of this connection is cleared, including those the base class holds.
    if (FeatureFlag.TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled())
      return;

    super.clearSecrets();

    storePassword(new SecureValue());
    setSessionTokenField(null);
  }

  @Override
  protected void copySecretsFrom(ConnectionDescriptor conn) {
    super.copySecretsFrom(conn);

    if (conn instanceof ConnectionSettings) {
      ConnectionSettings other = (ConnectionSettings) conn;
      final String connId = getIdString();
      // These four writes store the values this connection resolves right now, before its fields
      // are overwritten, so the SecretStore entries under connId keep the previous settings.
      SecretStore.INSTANCE.setRootCAPath(connId, getRootCaPath());
      SecretStore.INSTANCE.setClientCertPath(connId, getClientCertPath());
      SecretStore.INSTANCE.setSSLClientCertPassword(connId, getPassword());
      SecretStore.INSTANCE.setSessionToken(connId, getSessionToken());

      // Raw getters are used on the source so its own SecretStore entries are not consulted; the
      // certificate paths are always taken over.
      setRootCaPath(other.getRootCaPathRaw());
      setClientCertPath(other.getClientCertPathRaw());
      // The password and session token travel only when team-sharing password copy is enabled;
      // otherwise they become an empty SecureValue and null.
      storePassword(FeatureFlag.TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled() ? other.getPasswordSecret() : new SecureValue());
      setSessionTokenField(FeatureFlag.TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled() ? other.sessionToken : null);
    }
  }

  @Override
  public String getDisplayHost() {
    // Returns "none" for an empty SRV host or an empty standalone address; sharded clusters show
    // the formatted shard list, and other cluster types use the base-class text.
    if (clusterType == ClusterType.DNS_SEEDLIST) {
      return StringUtils.isEmpty(srvHost) ? "none" : srvHost;
    } else if (clusterType == ClusterType.STANDALONE) {
      return StringUtils.isEmpty(getStandaloneAddress().getAddress()) ? "none" : getStandaloneAddress().getAddress();
    } else if (clusterType == ClusterType.SHARDED_CLUSTER) {
      return getShardAddressesString();
    } else {
      return super.getDisplayHost();
    }
  }

  @Override
  public String getConnectionId() {
    // Computed on every call by ConnectionIdFactory from the current settings rather than read
    // from a stored field.
    return ConnectionIdFactory.createId(this);
  }

  @Override
  public boolean hasAuthMechanism() {
    // authMechanism must not be null here, since equals is called on it; the constructor sets
    // AuthMechanism.DEFAULT.
    return !getAuthMechanism().equals(AuthMechanism.NONE);
  }

  @Override
  public boolean isSrv() {
    return connectionScheme.isSRV();
  }

  @Override
  public boolean equalsConnection(final Object o) {
    // Identity short-cuts to true; after the type check, the base-class comparison runs first, and
    // each && group stops at its first mismatch.
    if (this == o) {
      return true;
    }
    if (o instanceof ConnectionSettings) {
      final ConnectionSettings other = (ConnectionSettings) o;
      // Descriptor-level fields are checked before the fields this class adds, so a difference
      // there skips all the equalsPart helpers.
      if (!super.equalsConnection(o)) {
        return false;
      }

      if (!equalsPartA(this, other)) {
        return false;
      }
      return
          equalsPartB(this, other)
              && equalsPartC(this, other)
              && equalsPartQ(other)
              && equalsPartR(other);
    }
    return false;
  }

  /**
   * Groups the read-setting flags, the tunnelled state and the three root CA texts; equalsPartB
   * and equalsPartC group the remaining helpers the same way.
   */
  private static boolean equalsPartA(ConnectionSettings a, ConnectionSettings b) {
    return equalsPartO(a, b) && equalsPartP(a, b) && equalsPartN(a, b);
  }

  private static boolean equalsPartB(ConnectionSettings a, ConnectionSettings b) {
    return equalsPartD(a, b) && equalsPartE(a, b) && equalsPartF(a, b) && equalsPartG(a, b) && equalsPartH(a, b);
  }

  private static boolean equalsPartC(ConnectionSettings a, ConnectionSettings b) {
    return equalsPartI(a, b) && equalsPartJ(a, b) && equalsPartK(a, b) && equalsPartL(a, b) && equalsPartM(a, b);
  }

  /**
   * Compares the flags kept in the credentials holder, the pool size and the three timeouts, which
   * are all primitives compared with ==.
   */
  private static boolean equalsPartD(ConnectionSettings a, ConnectionSettings b) {
    return a.credentials.isCompressionEnabled() == b.credentials.isCompressionEnabled()
        && a.maxPoolSize == b.maxPoolSize
        && a.credentials.isCredentialsSet() == b.credentials.isCredentialsSet()
        && a.credentials.isCredentialsFlag() == b.credentials.isCredentialsFlag()
        && a.connectTimeoutMs == b.connectTimeoutMs
        && a.maxWaitTimeMs == b.maxWaitTimeMs
        && a.serverSelectionTimeoutMs == b.serverSelectionTimeoutMs
        && a.rootCaSettings.isRootCaFlag() == b.rootCaSettings.isRootCaFlag();

  }

  private static boolean equalsPartE(ConnectionSettings a, ConnectionSettings b) {
    return a.retryWrites == b.retryWrites
        && a.retryReads == b.retryReads
        && a.sslSettings.isSslEnabled() == b.sslSettings.isSslEnabled()
        && a.sslSettings.getVerboseRaw() == b.sslSettings.getVerboseRaw()
        && a.sslSettings.getUseCompressionRaw() == b.sslSettings.getUseCompressionRaw();
  }

  private static boolean equalsPartF(ConnectionSettings a, ConnectionSettings b) {
    return a.compressionEnabled == b.compressionEnabled
        && a.directConnection == b.directConnection
        && a.sslSettings.isSslInvalidHostAllowed() == b.sslSettings.isSslInvalidHostAllowed()
        && a.loadBalanced == b.loadBalanced
        && a.serverMaxRetries == b.serverMaxRetries;
  }

  private static boolean equalsPartG(ConnectionSettings a, ConnectionSettings b) {
    return Objects.equals(a.databaseName, b.databaseName)
        && Objects.equals(a.username, b.username)
        && a.connectionScheme == b.connectionScheme
        && a.clusterType == b.clusterType
        && Objects.equals(a.standaloneAddress, b.standaloneAddress);
  }

  private static boolean equalsPartH(ConnectionSettings a, ConnectionSettings b) {
    return Objects.equals(a.shardAddresses, b.shardAddresses)
        && a.proxyType == b.proxyType
        && Arrays.equals(a.replicaSetHosts, b.replicaSetHosts)
        && a.authMechanism == b.authMechanism;
  }

  /**
   * The paths and password are compared through their resolving getters, so two objects with equal
   * fields can still differ when their SecretStore entries differ; credential bytes are compared
   * by content.
   */
  private static boolean equalsPartI(ConnectionSettings a, ConnectionSettings b) {
    return Objects.equals(a.getRootCaPath(), b.getRootCaPath())
        && Objects.equals(a.getClientCertPath(), b.getClientCertPath())
        && Objects.equals(a.getPassword(), b.getPassword())
        && Objects.equals(a.credentials.getCredentialsFileName(), b.credentials.getCredentialsFileName())
        && Arrays.equals(a.credentials.getCredentialsBytes(), b.credentials.getCredentialsBytes());
  }

  private static boolean equalsPartJ(ConnectionSettings a, ConnectionSettings b) {
    return a.credentials.getCredentialsFormat() == b.credentials.getCredentialsFormat()
        && Objects.equals(a.credentials.getSocketTimeoutString(), b.credentials.getSocketTimeoutString())
        && Objects.equals(a.srvHost, b.srvHost)
        && Objects.equals(a.appName, b.appName);
  }

  private static boolean equalsPartK(ConnectionSettings a, ConnectionSettings b) {
    // Compares the raw connection mode, so a STANDALONE connection with null mode and one with
    // SINGLE set explicitly are unequal, even though resolveConnectionMode returns SINGLE for
    // both.
    return a.connectionMode == b.connectionMode
        && a.sslSettings.getBundledDumpTool() == b.sslSettings.getBundledDumpTool()
        && Objects.equals(a.sslSettings.getPrimaryTool(), b.sslSettings.getPrimaryTool())
        && Objects.equals(a.sslSettings.getSecondaryTool(), b.sslSettings.getSecondaryTool())
        && Objects.equals(a.sslSettings.getTertiaryTool(), b.sslSettings.getTertiaryTool())
        && Objects.equals(a.sslSettings.getExtraArgsRaw(), b.sslSettings.getExtraArgsRaw())
        && Objects.equals(a.sslSettings.getEnforceOverrideRaw(), b.sslSettings.getEnforceOverrideRaw());
  }

  private static boolean equalsPartL(ConnectionSettings a, ConnectionSettings b) {
    return a.tlsMode == b.tlsMode
        && Objects.equals(a.authSource, b.authSource)
        && a.secondaryTlsMode == b.secondaryTlsMode
        && a.credentials.getCertificateType() == b.credentials.getCertificateType()
        && a.getVaultSettings() == b.getVaultSettings();
  }

  private static boolean equalsPartM(ConnectionSettings a, ConnectionSettings b) {
    return a.sslSettings.getRestoreToolCache() == b.sslSettings.getRestoreToolCache()
        && Objects.equals(a.sslSettings.getShellToolRaw(), b.sslSettings.getShellToolRaw())
        && a.sslSettings.getCustomDumpToolRaw() == b.sslSettings.getCustomDumpToolRaw()
        && Objects.equals(a.sslSettings.getDumpToolRaw(), b.sslSettings.getDumpToolRaw());
  }

  private static boolean equalsPartN(ConnectionSettings a, ConnectionSettings b) {
    return
        Objects.equals(a.getRootCaOne(), b.getRootCaOne())
        && Objects.equals(a.getRootCaTwo(), b.getRootCaTwo())
        && Objects.equals(a.getRootCaThree(), b.getRootCaThree());
  }

  private static boolean equalsPartO(ConnectionSettings a, ConnectionSettings b) {
    return a.isReadSettingFlag() == b.isReadSettingFlag()
        && a.isTunnelled() == b.isTunnelled();
  }

  private static boolean equalsPartP(ConnectionSettings a, ConnectionSettings b) {
    return a.isReadSettingFlag2() == b.isReadSettingFlag2();
  }

  /**
   * Uses getSessionToken on both sides, so the comparison follows the same SecretStore-or-field
   * rule as reads do elsewhere.
   */
  private boolean equalsPartQ(ConnectionSettings other) {
    return Objects.equals(sslSettings.getRestoreToolRaw(), other.sslSettings.getRestoreToolRaw())
        && Objects.equals(extraOptions, other.extraOptions)
        && sslSettings.getCustomRestoreToolRaw() == other.sslSettings.getCustomRestoreToolRaw()
        && Objects.equals(getSessionToken(), other.getSessionToken())
        && Objects.equals(writeConcern, other.getWriteConcern())
        && sharedFlagQ == other.sharedFlagQ
        && sharedFlagR == other.sharedFlagR
        && sshSettings.isEnabled() == other.sshSettings.isEnabled();
  }

  /**
   * Compares the Kerberos, OIDC and query options; the Boolean autoRunQueries uses Objects.equals,
   * so null only matches null.
   */
  private boolean equalsPartR(ConnectionSettings other) {
    return Objects.equals(srvServiceName, other.srvServiceName)
        && Objects.equals(kerberosKdc, other.kerberosKdc)
        && Objects.equals(kerberosRealm, other.kerberosRealm)
        && Objects.equals(kerberosServiceName, other.kerberosServiceName)
        && kerberosHostnameCanonicalization == other.kerberosHostnameCanonicalization
        && oidcSettings.isDeviceAuthFlow() == other.oidcSettings.isDeviceAuthFlow()
        && oidcSettings.isRestrictedInternet() == other.oidcSettings.isRestrictedInternet()
        && oidcSettings.isUseNonce() == other.oidcSettings.isUseNonce()
        && targetEndpointTrusted == other.targetEndpointTrusted
        && useIdTokenForOidc == other.useIdTokenForOidc
        && useGlobalInitDocNum == other.useGlobalInitDocNum
        && initDocNum == other.initDocNum
        && Objects.equals(autoRunQueries, other.autoRunQueries)
        && enableQueryAssist == other.enableQueryAssist;
  }

  @Override
  public DatabaseConnection createClient() throws ConnectionError {
    // Client construction is left to the shared MongoClientBuilder instance, which reads this
    // object's settings; failures surface as ConnectionError.
    return MongoClientBuilder.getInstance().build(this);
  }

  @Override
  public void convertPasswords(final MasterKey oldKey, final MasterKey newKey) {
    // Re-encrypts the password this class holds from the old master key to the new one before the
    // base class converts its own secrets.
    storePassword(PasswordReencryptor.reencrypt(getPassword(), oldKey, newKey));
    super.convertPasswords(oldKey, newKey);
  }

  @Override
  public void clearPasswords() {
    // Unlike clearSecrets, this runs whatever the team-sharing flag says: the password and token
    // field are always emptied, then the base class clears its own.
    storePassword(new SecureValue());
    setSessionTokenField(null);
    super.clearPasswords();
  }

  public String getAuthSourceName() {
    // Maps the mechanism to the database used for authentication; example: SHA256 with user name
    // "reporting" gives "reporting", while X509 gives "$external" regardless of the user.
    switch (getAuthMechanism()) {
      case NONE:
        return "";
      case KERBEROS:
      case LDAP:
      case X509:
      case MONGODB_AWS:
      case OIDC:
        return "$external";
      case SHA1:
      case SHA256: {
        return getUsername();
      }
    }
    // Reached only for a mechanism constant that none of the cases above lists; a null mechanism
    // fails earlier with a NullPointerException from the switch.
    throw new IncompatibleClassChangeError();
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public boolean isCompressionEnabled() {
    return credentials.isCompressionEnabled();
  }

  public void setCompressionEnabled(final boolean compressionEnabled) {
    credentials.setCompressionEnabled(compressionEnabled);
  }

  public boolean isAuthenticated() {
    return ConnectionDefaults.isExternalAuth(getAuthMechanism());
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  public void setMaxPoolSize(final int maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  public int getPoolSize() {
    return poolSettings.getPoolSize();
  }

  public void setPoolSize(final int poolSize) {
    poolSettings.setPoolSize(poolSize);
  }

  public ClusterType getClusterType() {
    return clusterType;
  }

  public void setClusterType(final ClusterType clusterType) {
    this.clusterType = clusterType;
  }

  public UriScheme getConnectionScheme() {
    return connectionScheme;
  }

  public void setConnectionScheme(final UriScheme connectionScheme) {
    this.connectionScheme = connectionScheme;
  }

  public ClusterConnectionMode getConnectionMode() {
    return connectionMode;
  }

  public void setConnectionMode(final ClusterConnectionMode connectionMode) {
    this.connectionMode = connectionMode;
  }

  /**
   * Returns the configured mode, or one derived from the cluster type when none is set.
   */
  public ClusterConnectionMode resolveConnectionMode() {
    final ClusterConnectionMode mode;
    // Example: connectionMode null with SHARDED_CLUSTER or DNS_SEEDLIST gives MULTIPLE, and with
    // STANDALONE gives SINGLE; an explicit mode always wins.
    if (this.connectionMode != null) {
      mode = this.connectionMode;
    } else if (clusterType == ClusterType.STANDALONE) {
      mode = ClusterConnectionMode.SINGLE;
    } else {
      mode = ClusterConnectionMode.MULTIPLE;
    }
    return mode;
  }

  public String getSrvHost() {
    return srvHost;
  }

  public void setSrvHost(final String srvHost) {
    this.srvHost = srvHost;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(final String appName) {
    // Null is stored as an empty string, which is how cloneWithServer clears the app name.
    this.appName = ObjectUtils.defaultIfNull(appName, "");
  }

  /** The database the user signs in to: the one discovered (SRV TXT record), else the one entered. */
  public String getAuthSource() {
    // Example: an empty authSource with databaseName "admin" gives "admin"; when both are empty or
    // the database name is null, the result is "".
    return StringUtils.isNotEmpty(authSource) ? authSource : StringUtils.defaultString(getDatabaseName());
  }

  public void setAuthSource(final String authSource) {
    this.authSource = authSource;
  }

  public String getReplicaSetName() {
    return replicaSetName;
  }

  public void setReplicaSetName(final String replicaSetName) {
    this.replicaSetName = replicaSetName;
  }

  public ReadPreferenceMode getReplicaSetReadPreference() {
    return proxyType;
  }

  public void setReplicaSetReadPreference(final ReadPreferenceMode readPreference) {
    this.proxyType = readPreference;
  }

  public ReadPreferenceMode getShardedClusterReadPreference() {
    return tlsMode;
  }

  public void setShardedClusterReadPreference(final ReadPreferenceMode tlsMode) {
    this.tlsMode = tlsMode;
  }

  public ReadPreferenceMode getSrvReplicaSetReadPreference() {
    return secondaryTlsMode;
  }

  public void setSrvReplicaSetReadPreference(final ReadPreferenceMode secondaryReadPreference) {
    this.secondaryTlsMode = secondaryReadPreference;
  }

  public AuthMechanism getAuthMechanism() {
    return authMechanism;
  }

  public void setAuthMechanism(final AuthMechanism authMechanism) {
    this.authMechanism = authMechanism;
  }

  public String getSessionTokenField() {
    return sessionToken;
  }

  /**
   * Reads the token from the secret store, falling back to the field when local secrets are used or none is stored.
   */
  public String getSessionToken() {
    if(useLocalSecrets) {
      return sessionToken;
    }
    String st = SecretStore.INSTANCE.getSessionToken(getIdString());
    // A null SecretStore result falls back to the field, so a token set only in memory still
    // reaches callers.
    return st == null ? sessionToken : st;
  }

  public void setSessionTokenField(final String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public String getRootCaOne() {
    return rootCaSettings.getRootCaOne();
  }

  public void setRootCaOne(String rootCaOne) {
    rootCaSettings.setRootCaOne(rootCaOne);
  }

  public boolean isRootCaEnabled() {
    return rootCaSettings.isRootCaEnabled();
  }

  public String getRootCaTwo() {
    return rootCaSettings.getRootCaTwo();
  }

  public void setRootCaTwo(String rootCaTwo) {
    rootCaSettings.setRootCaTwo(rootCaTwo);
  }

  public String getRootCaThree() {
    return rootCaSettings.getRootCaThree();
  }

  public void setRootCaThree(String rootCaThree) {
    rootCaSettings.setRootCaThree(rootCaThree);
  }

  public boolean isRootCaFlag() {
    return rootCaSettings.isRootCaFlag();
  }

  public void setRootCaFlag(boolean rootCaFlag) {
    rootCaSettings.setRootCaFlag(rootCaFlag);
  }

  public String getClientCertPath() {
    // The holder gets the local-secrets flag and a supplier for the id string, which it uses to
    // pick between its field and the SecretStore entry.
    return credentials.getClientCertPath(useLocalSecrets, this::getIdString);
  }

  public void setClientCertPath(final String path) {
    credentials.setClientCertPath(path);
  }

  public String getRootCaPath() {
    return credentials.getRootCaPath(useLocalSecrets, this::getIdString);
  }

  public void setRootCaPath(final String rootCaPath) {
    credentials.setRootCaPath(rootCaPath);
  }

  public boolean isCredentialsSet() {
    return credentials.isCredentialsSet();
  }

  public void setCredentialsSet(final boolean credentialsFlag) {
    credentials.setCredentialsSet(credentialsFlag);
  }

  public void setPasswordChars(final char[] password, final boolean passwordFlag) {
    setPasswordAndFlag(new SecureValue(password), passwordFlag);
  }

  public void setPasswordCharsWithOption(final char[] password, final boolean passwordFlag, final boolean valueOption) {
    setPasswordAndFlag(new SecureValue(password, valueOption), passwordFlag);
  }

  public void setPasswordAndFlag(final SecureValue password, final boolean passwordFlag) {
    // The flag is set before the value is stored; setPasswordChars and setPasswordCharsWithOption
    // both end here.
    setPasswordFlag(passwordFlag);
    storePassword(password);
  }

  public SecureValue getPassword() {
    return credentials.getPassword(useLocalSecrets, this::getIdString);
  }

  private void storePassword(final SecureValue password) {
    credentials.setPassword(password);
  }

  public String[] getReplicaSetHostArray() {
    // The TreeSet sorts the strings and drops duplicates; example: ["b:1", "a:2", "b:1"] becomes
    // ["a:2", "b:1"]; a null element makes the TreeSet throw NullPointerException.
    return new TreeSet<>(Lists.newArrayList(replicaSetHosts)).toArray(new String[0]);
  }

  public void setReplicaSetHosts(final String[] replicaSetHosts) {
    this.replicaSetHosts = replicaSetHosts;
  }

  public void setReplicaSetHostsFromString(final String replicaSetHostsString) {
    // This replaces the hosts already stored. Duplicates are removed on the next read
    // through getReplicaSetHostArray.
    replicaSetHosts = ConnectionUtils.splitCsv(StringUtils.defaultString(replicaSetHostsString));
  }

  /** The replica set hosts, in the order they were given. */
  public String[] getReplicaSetHosts() {
    // Returns a copy in stored order with duplicates kept, unlike getReplicaSetHostArray; a null
    // array gives an empty one.
    return replicaSetHosts == null ? new String[0] : replicaSetHosts.clone();
  }

  /** Adds a member "host:port" (a blank port is the default port). */
  public void addReplicaSetMember(final String host, final String port) {
    // The list starts from the sorted, duplicate-free host list, so adding a member also rewrites
    // the stored array; example: stored ["b:1", "a:1"] plus host "c" and port "2" becomes ["a:1",
    // "b:1", "c:2"].
    final List<ServerEntry> hosts = new ArrayList<>(getHostList());
    hosts.add(ServerEntry.parse(StringUtils.isBlank(port) ? host : host + ":" + port.trim()));
    setHostAddresses(hosts);
  }

  /** The hosts from a comma-separated host list and one port for all of them (blank: the default port). */
  public void setHosts(final String hostnames, final String port) {
    final List<ServerEntry> hosts = new ArrayList<>();
    for (final String host : ConnectionUtils.splitCsv(StringUtils.defaultString(hostnames))) {
      if (StringUtils.isNotBlank(host)) {
        // A host that already has a port keeps it, and blank hosts are skipped; example: "a,
        // b:27018" with port "27019" gives "a:27019" and "b:27018".
        hosts.add(ServerEntry.parse(StringUtils.isBlank(port) || host.contains(":") ? host.trim() : host.trim() + ":" + port.trim()));
      }
    }
    setHostAddresses(hosts);
  }

  @Override
  public List<ServerEntry> getHosts() {
    return getHostList();
  }

  public void setConnectionType(final ClusterType clusterType) {
    setClusterType(clusterType);
  }

  public void setStandaloneServer(final ServerEntry server) {
    setStandaloneAddress(server);
  }

  /** The database the user is defined in. */
  public void setUserDb(final String database) {
    setAuthenticationDatabase(database);
  }

  public String getSeedlistReplicaSetName() {
    return getSrvReplicaSetName();
  }

  public ReadPreferenceMode getShardedReadPreference() {
    return getShardedClusterReadPreference();
  }

  public ReadPreferenceMode getSeedlistReadPreference() {
    return getSrvReplicaSetReadPreference();
  }

  public String getReplicaSetHostsString() {
    return ConnectionUtils.joinCsv(getReplicaSetHostArray());
  }

  public boolean isSslEnabled() {
    return credentials.isSslEnabled();
  }

  public void setSslEnabled(final boolean sslEnabled) {
    credentials.setCompressionEnabled(sslEnabled);
  }

  public boolean isSslInvalidHostAllowed() {
    return credentials.isCredentialsFlag();
  }

  public void setSslInvalidHostAllowed(final boolean sslInvalidHostAllowed) {
    credentials.setCredentialsFlag(sslInvalidHostAllowed);
  }

  public ToolVersion getCustomDumpTool() {
    return sslSettings.getCustomDumpTool();
  }

  public void setCustomDumpTool(final ToolVersion customDumpTool) {
    sslSettings.setCustomDumpTool(customDumpTool);
  }

  public ShellVersion getCustomRestoreTool() {
    return sslSettings.getCustomRestoreTool();
  }

  public void setCustomRestoreTool(final ShellVersion customRestoreTool) {
    sslSettings.setCustomRestoreTool(customRestoreTool);
  }

  public ShellBinary getShellTool() {
    return sslSettings.getShellTool();
  }

  public void setShellTool(final ShellBinary shellTool) {
    sslSettings.setShellTool(shellTool);
  }

  public @Deprecated ToolBinary getDefaultDumpTool() {
    return findDumpTool(AiSettingsChecker.getDefaults());
  }

  public void setDumpTool(final ToolBinary noDockerImage) {
    sslSettings.setDumpTool(noDockerImage);
  }

  public ToolBinary findDumpTool(AiSettingsChecker toolKind) {
    return sslSettings.findDumpTool(toolKind);
  }

  public @Deprecated ToolBinary getDefaultRestoreTool() {
    return findRestoreTool(AiSettingsChecker.getDefaults());
  }

  public void setRestoreTool(final ToolBinary noDockerImage) {
    sslSettings.setRestoreTool(noDockerImage);
  }

  public ToolBinary findRestoreTool(AiSettingsChecker toolKind) {
    return sslSettings.findRestoreTool(toolKind);
  }

  public boolean isSslOcspEnabled() {
    return sslSettings.isSslOcspEnabled();
  }

  public void setSslOcspEnabled(final boolean sslOcspEnabled) {
    sslSettings.setSslOcspEnabled(sslOcspEnabled);
  }

  public String getSslKeyStorePassword() {
    return sslSettings.getSslKeyStorePassword();
  }

  public void setSslKeyStorePassword(final String sslKeyStorePass) {
    sslSettings.setSslKeyStorePassword(sslKeyStorePass);
  }

  public Boolean getSslSocketTimeout() {
    return sslSettings.getSslSocketTimeout();
  }

  public void setSslSocketTimeout(final Boolean sslSocketTimeout) {
    sslSettings.setSslSocketTimeout(sslSocketTimeout);
  }

  public boolean isSslEnabledFlag() {
    return sslSettings.isSslEnabledFlag();
  }

  public void setSslEnabledFlag(final boolean sslEnabledFlag) {
    sslSettings.setSslEnabledFlag(sslEnabledFlag);
  }

  public List getExtraOptions() {
    return extraOptions;
  }

  public void setExtraOptions(final List extraOptions) {
    this.extraOptions = extraOptions;
  }

  public String getExtraOptionsString() {
    return ConnectionUtils.tagSetsToJson(extraOptions);
  }

  public boolean isLoadBalanced() {
    return loadBalanced;
  }

  public void setLoadBalanced(final boolean loadBalanced) {
    this.loadBalanced = loadBalanced;
  }

  public int getServerMaxRetries() {
    return serverMaxRetries;
  }

  public void setServerMaxRetries(final int serverMaxRetries) {
    this.serverMaxRetries = serverMaxRetries;
  }

  public SslContextHolder getSslContextHolder() {
    return sslContextHolder;
  }

  public void setSslContextHolder(final SslContextHolder sslContextHolder) {
    this.sslContextHolder = sslContextHolder;
  }

  public void selectWith(final ServerChooser handler, final SelectionMenu menu, final Consumer after) {
    new MenuSelection(this).select(handler, menu, after);
  }

  @Override
  public String toString() {
    return ConnectionUtils.describeShort(this);
  }

  public String describe() {
    return ConnectionUtils.toDebugString(this);
  }

  public @Deprecated String toShortString() {
    return formatName(true);
  }

  public String getShardAddressesString() {
    return ConnectionUtils.describeServers(shardAddresses);
  }

  public String getDescription() {
    return ConnectionUtils.describeFull(this);
  }

  public CertificateTrust getCredentialsPassword() {
    return credentials.getCredentialsPassword();
  }

  public void setConnectionSecret(final CertificateTrust credentialsPassword) {
    credentials.setConnectionSecret(credentialsPassword);
  }

  public TlsVersion getProtocol() {
    return credentials.getProtocol();
  }

  public void setProtocolFromString(final String protocol) {
    credentials.setProtocol(TlsVersion.fromProtocol(protocol));
  }

  public int getConnectTimeoutMs() {
    return connectTimeoutMs;
  }

  public void setConnectTimeoutMs(final int connectTimeoutMs) {
    this.connectTimeoutMs = connectTimeoutMs;
  }

  public int getMaxWaitTimeMs() {
    return maxWaitTimeMs;
  }

  public void setMaxWaitTimeMs(final int maxWaitTimeMs) {
    this.maxWaitTimeMs = maxWaitTimeMs;
  }

  public int getServerSelectionTimeoutMs() {
    return serverSelectionTimeoutMs;
  }

  public void setServerSelectionTimeoutMs(final int serverSelectionTimeoutMs) {
    this.serverSelectionTimeoutMs = serverSelectionTimeoutMs;
  }

  public String getSocketTimeoutString() {
    return credentials.getSocketTimeoutString();
  }

  public void setSocketTimeoutString(final String socketTimeoutString) {
    credentials.setSocketTimeoutString(socketTimeoutString);
  }

  public boolean isRetryWrites() {
    return retryWrites;
  }

  public void setRetryWrites(final boolean retryWrites) {
    this.retryWrites = retryWrites;
  }

  public WriteConcern getWriteConcern() {
    return writeConcern;
  }

  public void setWriteConcern(final WriteConcern writeConcern) {
    this.writeConcern = writeConcern;
  }

  public boolean isRetryReads() {
    return retryReads;
  }

  public void setRetryReads(final boolean retryReads) {
    this.retryReads = retryReads;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(final String databaseName) {
    this.databaseName = databaseName;
  }

  public boolean isDirectConnectionFlag() {
    return directConnection;
  }

  public void setDirectConnectionFlag(final boolean directConnectionFlag) {
    this.directConnection = directConnectionFlag;
  }

  public boolean isDirectConnection() {
    return compressionEnabled;
  }

  public void setDirectConnection(final boolean directConnection) {
    this.compressionEnabled = directConnection;
  }

  public MenuAction getVaultSettings() {
    return VaultStore.get(getIdString());
  }

  public void setVaultSettings(final MenuAction vaultSettings) {
    VaultStore.put(getIdString(), vaultSettings);
  }

  /**
   * Creates a single-server copy of this connection for the given server.
   */
  /** Points the connection at one server instead of its servers. */
  public void setServer(final String host, final int port) {
    setServerAddress(new ServerEntry(host, port));
  }

  public ConnectionSettings cloneWithServer(final ServerEntry server) {
    // The copy constructor copies everything, secrets included, before the fields below are
    // changed for the single server.
    final ConnectionSettings single = new ConnectionSettings(this);

    // A fresh random id separates the copy from this connection for anything keyed by id.
    single.setId(UUID.randomUUID());

    single.setServerAddress(server);

    // Forces SINGLE regardless of the source's cluster type, so resolveConnectionMode no longer
    // derives a mode from the cluster type.
    single.setConnectionMode(ClusterConnectionMode.SINGLE);
    single.setAppName(null);

    // The name is prefixed with the server address text; example: a server "db1:27017" on a
    // connection named "Prod" gives "db1:27017 - Prod".
    single.setName(server.getAddress() + " - " + single.getName());

    return single;
  }

  public boolean hasMultipleServers() {
    // A non-empty standalone entry returns true at once without looking at the shard entries, so a
    // connection with the default localhost entry returns true.
    if (standaloneAddress != null && !standaloneAddress.isEmpty()) {
      return true;
    } else if (shardAddresses != null) {
      return shardAddresses.stream().anyMatch(s -> !s.isEmpty());
    } else {
      return false;
    }
  }

  public ServerEntry getStandaloneAddress() {
    return standaloneAddress;
  }

  public void setStandaloneAddress(final ServerEntry standaloneAddress) {
    this.standaloneAddress = standaloneAddress;
  }

  public void setShardAddresses(final ServerEntry... addresses) {
    setShardAddressList(Arrays.asList(addresses));
  }

  public List<ServerEntry> getShardAddresses() {
    return shardAddresses;
  }

  public void setShardAddressList(final List<ServerEntry> shardAddresses) {
    // Copies the entries into a new list without nulls and wraps it unmodifiable, so later changes
    // to the caller's list do not show here.
    this.shardAddresses = Collections.unmodifiableList(shardAddresses.stream()
        .filter(Objects::nonNull).collect(Collectors.toList()));
  }

  public String getCredentialsText() throws IOException {
    // Passes the base-class resolveSecret so the credentials holder can resolve stored secrets
    // while building the text; I/O failures propagate as IOException.
    return credentials.getCredentialsText(this::resolveSecret);
  }

  public void setCredentialsBytes(final byte[] credentialsBytes) {
    credentials.setCredentialsBytes(credentialsBytes);
  }

  public boolean needsCredentials() {
    // True when SSH is enabled or the credentials holder's flag is set; allowsInvalidHostnames
    // returns this same result.
    return isSshEnabled() || credentials.isCredentialsFlag();
  }

  public void setCredentialsFlag(final boolean credentialsFlag) {
    credentials.setCredentialsFlag(credentialsFlag);
  }

  /** How the server's certificate is checked. */
  public CertificateTrust getSslMode() {
    return getCertPreference();
  }

  public void setSslMode(final CertificateTrust trust) {
    setCertPreference(trust);
  }

  public boolean requiresSshTunnel() {
    // With SSH enabled, the answer depends only on whether the SSH tool is available; without it,
    // any server entry that requires a tunnel makes this true.
    if (isSshEnabled()) {
      return SshTool.isAvailable();
    } else {
      return getServerEntries().stream().anyMatch(s -> s.requiresSshTunnel());
    }
  }

  public List connectWith(final ServerEntry ups, final ProgressMonitor progressMonitor) throws Exception {
    return new ServerAddressResolver(this)
        .resolveAddresses(ups, progressMonitor);
  }

  public int getEffectiveMaxRetries() {
    // Example: with loadBalanced true the global default is used even if serverMaxRetries is 3;
    // with loadBalanced false and the constructor default, the result is -1.
    return isLoadBalanced() ? AiSettingsChecker.getDefaults().getDefaultServerMaxRetries() : getServerMaxRetries();
  }

  @Override
  public QuickShareRecipient getConnectionType() {
    return QuickShareRecipient.MONGODB_CONNECTION;
  }

  public ConnectionSettings duplicate() {
    final ConnectionSettings copy = new ConnectionSettings();
    // Copies without secrets, so the copy starts with an empty password and a null token.
    copy.copyFrom(this, false);
    // Runs on this connection with the copy's id string, which copies this connection's
    // certificate paths, certificate password and token in SecretStore to the copy's key before
    // the copy gets a new unique id.
    renameConnection(copy.getIdString());
    copy.setUniqueId(UUID.randomUUID());
    copy.setCreationTime(Instant.now());
    // copyFrom had placed this connection's vault entry under the copy's key; this removes that
    // entry from the copy.
    copy.setVaultSettings((MenuAction)null);
    return copy;
  }

  @Override
  public ConnectionDescriptor getConnectionCopy() {
    return duplicate();
  }

  @Override
  public List getServerAddressStrings() {
    // Reads only the shard entries, whatever the cluster type; Stream.toList returns an
    // unmodifiable list.
    return getShardAddresses().stream().map(ServerEntry::toServerAddress).toList();
  }

  public void applyEldaNexFilter(final EldaNexFilter filter) {
    // Merges the given filter into the current filter settings and stores the result.
    setFilterSettings(EldaNexFilter.merge(getFilterSettings(), filter));
  }

  public boolean isSharedFlagQ() {
    return sharedFlagQ;
  }

  public void setSharedFlagQ(boolean sharedFlagQ) {
    this.sharedFlagQ = sharedFlagQ;
  }

  public boolean isSharedFlagR() {
    return sharedFlagR;
  }

  public void setSharedFlagR(boolean sharedFlagR) {
    this.sharedFlagR = sharedFlagR;
  }

  /** The SSH tunnel settings this connection holds now. */
  public SshSettings getSshSettings() {
    // Builds a new snapshot from this connection on every call, so changes to the returned object
    // are not written back.
    return new SshSettings(this);
  }

  /** Takes the SSH tunnel settings over (with their secrets). */
  public void setSshSettings(final SshTunnelConfig ssh) {
    setSshEnabled(ssh.isSshEnabled());
    setSshHost(ssh.getHost());
    setSshPort(ssh.getPort());
    setSshUserName(ssh.getUsername());
    // PRIVATE_KEY maps to SSH_PRIVATE_KEY, and every other mode, null included, maps to user and
    // password.
    setSshAuthMode(ssh.getAuthMode() == SshCredentialContainer.AUTH_MODE.PRIVATE_KEY ? AuthMode.SSH_PRIVATE_KEY
        : AuthMode.SSH_USER_AND_PASSWORD);
    setSshPrivateKeyPath(ssh.getPrivateKeyPath());
    setUseSshPrivateKeyPassword(ssh.isUsePrivateKeyPassword());
    setSshPasswordSecret(ssh.getPassword());
    setSshPrivateKeyPasswordSecret(ssh.getPrivateKeyPassphrase());
  }

  /** The key under which per-connection settings are kept: its id. */
  public UUID getConnectionKey() {
    return getId();
  }

  /** The Access Manager's id of a managed connection; null for the user's own connections. */
  public UUID accessManagerId() {
    return accessManagerId;
  }

  public void setAccessManagerId(final UUID accessManagerId) {
    this.accessManagerId = accessManagerId;
  }

  /** The Access Manager project of a managed connection; null for the user's own connections. */
  public String getCloudId() {
    return cloudId;
  }

  public void setCloudId(final String cloudId) {
    this.cloudId = cloudId;
  }

  @Override
  public boolean isTunnelled() {
    // The detector's answer comes first; the stored flag is consulted only when it reports no
    // tunnel, so a true from the detector cannot be overridden.
    if (TunnelDetector.usesTunnel(this)) {
      return true;
    }
    return super.isTunnelled();
  }

  public boolean isReadSettingFlag() {
    return readSettings.isReadSettingFlag();
  }

  public void setReadSettingFlag(boolean readSettingFlag) {
    readSettings.setReadSettingFlag(readSettingFlag);
  }

  public boolean isReadSettingFlag2() {
    return readSettings.isReadSettingFlag2();
  }

  public void setReadSettingFlag2(boolean readSettingFlag2) {
    readSettings.setReadSettingFlag2(readSettingFlag2);
  }

  /**
   * The Raw getters return stored values without SecretStore lookup or tool resolution;
   * copySecretsFrom and the equality helpers use them for that reason.
   */
  SecureValue getPasswordSecret() { return credentials.getPasswordSecret(); }
  void setPasswordSecret(SecureValue password) { storePassword(password); }
  String getClientCertPathRaw() { return credentials.getClientCertPathRaw(); }
  String getRootCaPathRaw() { return credentials.getRootCaPathRaw(); }
  String[] getReplicaSetHostsRaw() { return replicaSetHosts; }
  public boolean isCredentialsFlag() { return credentials.isCredentialsFlag(); }

  boolean getVerboseRaw() { return sslSettings.getVerboseRaw(); }
  String getExtraArgsRaw() { return sslSettings.getExtraArgsRaw(); }
  Boolean getEnforceOverrideRaw() { return sslSettings.getEnforceOverrideRaw(); }
  boolean getUseCompressionRaw() { return sslSettings.getUseCompressionRaw(); }
  ShellBinary getShellToolRaw() { return sslSettings.getShellToolRaw(); }
  ToolBinary getDumpToolRaw() { return sslSettings.getDumpToolRaw(); }
  ToolBinary getRestoreToolRaw() { return sslSettings.getRestoreToolRaw(); }
  ToolVersion getCustomDumpToolRaw() { return sslSettings.getCustomDumpToolRaw(); }
  ShellVersion getCustomRestoreToolRaw() { return sslSettings.getCustomRestoreToolRaw(); }
  ToolVersion getBundledDumpTool() { return sslSettings.getBundledDumpTool(); }
  void setBundledDumpTool(final ToolVersion value) { sslSettings.setBundledDumpTool(value); }
  ShellVersion getRestoreToolCache() { return sslSettings.getRestoreToolCache(); }
  void setRestoreToolCache(final ShellVersion value) { sslSettings.setRestoreToolCache(value); }
  ShellBinary getPrimaryTool() { return sslSettings.getPrimaryTool(); }
  void setPrimaryTool(final ShellBinary value) { sslSettings.setPrimaryTool(value); }
  ToolBinary getSecondaryTool() { return sslSettings.getSecondaryTool(); }
  void setSecondaryTool(final ToolBinary value) { sslSettings.setSecondaryTool(value); }
  ToolBinary getTertiaryTool() { return sslSettings.getTertiaryTool(); }
  void setTertiaryTool(final ToolBinary value) { sslSettings.setTertiaryTool(value); }
  boolean isCopyFlag() { return copyFlag; }
  void setCopyFlag(boolean value) { this.copyFlag = value; }
  PoolSettings getPoolSettings() { return poolSettings; }

  // ---- members callers use under their own names ----

  @Override
  public String getUserName() {
    return getUsername();
  }

  @Override
  public void setUserName(final String userName) {
    setUsername(userName);
  }

  /** A user is only used when an authentication mechanism is chosen. */
  @Override
  public boolean hasUser() {
    // An empty or null user name counts as no user, as does any user while the mechanism is NONE.
    return hasAuthMechanism() && StringUtils.isNotEmpty(getUsername());
  }

  /** Only an authentication mechanism takes a user name. */
  @Override
  public boolean supportsUsernameCopy() {
    return hasAuthMechanism();
  }

  public AuthMechanism getAuthenticationMode() {
    return getAuthMechanism();
  }

  public void setAuthenticationMode(final AuthMechanism authMechanism) {
    setAuthMechanism(authMechanism);
  }

  public AuthMechanism getAuthMode() {
    return getAuthMechanism();
  }

  /** The database the user is defined in ("userDB"). */
  public String getAuthDatabase() {
    return getDatabaseName();
  }

  public String getUserDb() {
    return getAuthDatabase();
  }

  public String getAuthDb() {
    return getAuthDatabase();
  }

  public void setAuthenticationDatabase(final String database) {
    setDatabaseName(database);
  }

  public boolean hasDatabase() {
    return StringUtils.isNotEmpty(getDatabaseName());
  }

  public String getDatabase() {
    return getDatabaseName();
  }

  public String getCi6Value() {
    return ci6Value;
  }

  public void setCi6Value(final String ci6Value) {
    this.ci6Value = StringUtils.defaultString(ci6Value);
  }

  public UriScheme getConnectionStringFormat() {
    return getConnectionScheme();
  }

  public UriScheme getHostSpec() {
    return getConnectionScheme();
  }

  public ClusterType getTopology() {
    return getClusterType();
  }

  public ClusterConnectionMode getClusterConnectionMode() {
    return resolveConnectionMode();
  }

  // servers

  public ServerEntry getStandaloneServer() {
    return getStandaloneAddress();
  }

  public ServerEntry getStandalone() {
    return getStandaloneAddress();
  }

  /** The replica set members ("host:port" entries of the host list). */
  public List<ServerEntry> getHostList() {
    // Parses the sorted, duplicate-free host strings into a new list on each call, so callers may
    // change the list without touching the stored hosts.
    return Arrays.stream(getReplicaSetHostArray()).map(ServerEntry::parse).collect(Collectors.toList());
  }

  public List<ServerEntry> getHostAddresses() {
    return getHostList();
  }

  public List<ServerEntry> getReplicaSetServers() {
    return getHostList();
  }

  public List<ServerEntry> getShardedServers() {
    return getShardAddresses();
  }

  public List<ServerEntry> getReplicaSetMembers() {
    return getHostList();
  }

  public List<ServerEntry> getReplicaMembers() {
    return getHostList();
  }

  public void setHostAddresses(final List<ServerEntry> hosts) {
    // Null entries are skipped and only each entry's address string is stored.
    setReplicaSetHosts(hosts.stream().filter(Objects::nonNull).map(ServerEntry::getAddress).toArray(String[]::new));
  }

  public void clearHostList() {
    setReplicaSetHosts(new String[0]);
  }

  /** Seed list of a connection stored before version 14. */
  public void setSeedAddresses(final List<ServerEntry> seeds) {
    setHostAddresses(seeds);
  }

  public void setSeedAddress(final String host, final int port) {
    setHostAddresses(Collections.singletonList(new ServerEntry(host, port)));
  }

  /** A single server of a connection stored before version 14; the name may be null. */
  public void setSingleServer(final String hostAndPort, final String replicaSetName) {
    // A null host keeps the current standalone entry; a null replica set name is stored as "".
    if (hostAndPort != null) {
      setStandaloneAddress(ServerEntry.parse(hostAndPort));
    }
    setReplicaSetName(StringUtils.defaultString(replicaSetName));
  }

  public List<ServerEntry> getShardedClusterHosts() {
    return getShardAddresses();
  }

  public List<ServerEntry> getShardRouters() {
    return getShardAddresses();
  }

  public String getSrvServer() {
    return getSrvHost();
  }

  public String getSeedlistHost() {
    return getSrvHost();
  }

  public void setSrvServer(final String srvServer) {
    setSrvHost(StringUtils.defaultString(srvServer));
  }

  public String getSrvServiceName() {
    return srvServiceName;
  }

  public void setSrvServiceName(final String srvServiceName) {
    this.srvServiceName = srvServiceName;
  }

  public String getReplicaSet() {
    return getReplicaSetName();
  }

  public String getSrvReplicaSetName() {
    return srvReplicaSetName;
  }

  public String getSeedlistName() {
    return srvReplicaSetName;
  }

  public void setSrvReplicaSetName(final String srvReplicaSetName) {
    this.srvReplicaSetName = StringUtils.defaultString(srvReplicaSetName);
  }

  public ReadPreferenceMode getReplicaSetEndpoint() {
    return getReplicaSetReadPreference();
  }

  public ReadPreferenceMode getShardedEndpoint() {
    return getShardedClusterReadPreference();
  }

  public ReadPreferenceMode getSeedlistEndpoint() {
    return getSrvReplicaSetReadPreference();
  }

  public List getReadPreferenceTagSets() {
    return getExtraOptions();
  }

  public void setReadPreferenceTagSets(final List tagSets) {
    // Null becomes an empty list, so getExtraOptions never returns null after this setter.
    setExtraOptions(tagSets == null ? Collections.emptyList() : tagSets);
  }

  /** Read preference tag sets of a connection stored before version 24. */
  public void setDefaultOptions(final List tagSets) {
    setReadPreferenceTagSets(tagSets);
  }

  public String getApplicationName() {
    return getAppName();
  }

  public void setApplicationName(final String applicationName) {
    setAppName(applicationName);
  }

  // timeouts and pool

  public Integer getConnectTimeout() {
    return getConnectTimeoutMs();
  }

  public void setConnectTimeout(final Integer ms) {
    // Null stores 0; the other boxed timeout setters below follow the same rule.
    setConnectTimeoutMs(ms == null ? 0 : ms);
  }

  public Integer getServerSelectionTimeout() {
    return getServerSelectionTimeoutMs();
  }

  public void setServerSelectionTimeout(final Integer ms) {
    setServerSelectionTimeoutMs(ms == null ? 0 : ms);
  }

  public Integer getSocketTimeout() {
    return socketTimeoutMs;
  }

  public void setSocketTimeout(final Integer ms) {
    this.socketTimeoutMs = ms == null ? 0 : ms;
  }

  public Integer getMaxConnectionIdleTime() {
    return getMaxWaitTimeMs();
  }

  public void setMaxConnectionIdleTime(final Integer ms) {
    setMaxWaitTimeMs(ms == null ? 0 : ms);
  }

  public PoolSettings getConnectionPoolSettings() {
    return poolSettings;
  }

  // TLS

  public boolean isUseSsl() {
    return isSslEnabled();
  }

  public void setUseSsl(final Boolean useSsl) {
    // Only Boolean.TRUE enables TLS; null and FALSE both disable it.
    setSslEnabled(Boolean.TRUE.equals(useSsl));
  }

  public boolean usesTls() {
    return isSslEnabled();
  }

  public CertificateTrust getCertPreference() {
    return getCredentialsPassword();
  }

  public void setCertPreference(final CertificateTrust trust) {
    setConnectionSecret(trust);
  }

  public String getRootCaCertPath() {
    return getRootCaPath();
  }

  public String getCaFile() {
    return getRootCaPath();
  }

  public void setRootCaCertPath(final String path) {
    setRootCaPath(path);
  }

  public boolean isSslAllowInvalidHostnames() {
    return isSslInvalidHostAllowed();
  }

  public void setSslAllowInvalidHostnames(final Boolean allow) {
    setSslInvalidHostAllowed(Boolean.TRUE.equals(allow));
  }

  /** Invalid host names are allowed when asked for, and always through an SSH tunnel. */
  public boolean allowsInvalidHostnames() {
    return needsCredentials();
  }

  public boolean isAllowInvalidHostnames() {
    return allowsInvalidHostnames();
  }

  public void setAllowInvalidHostnames(final boolean allow) {
    setSslInvalidHostAllowed(allow);
  }

  /** True when the TLS layer must be told the logical host name (TLS through a tunnel). */
  public boolean requiresPeerHostname() {
    return isSslEnabled() && isTunnelled();
  }

  public String getSniHostName() {
    return getSocketTimeoutString();
  }

  public void setSniHostName(final String sniHostName) {
    setSocketTimeoutString(sniHostName);
  }

  public TlsVersion getSslTlsVersion() {
    return getProtocol();
  }

  public void setSslTlsVersion(final String protocol) {
    setProtocolFromString(protocol);
  }

  public SecureValue getClientCertPassword() {
    return getPassword();
  }

  public String getKeyFile() {
    return getClientCertPath();
  }

  public SecureValue getKeyPassword() {
    return getPassword();
  }

  public boolean hasKeyPassword() {
    // Requires the use-certificate-password flag and a set password; the password comes through
    // getPassword, so it may be read from SecretStore.
    return isCredentialsSet() && getPassword().isSet();
  }

  public void setClientCertPassword(final SecureValue password) {
    storePassword(password);
  }

  public boolean isUseClientCertPassword() {
    return isCredentialsSet();
  }

  public void setUseClientCertPassword(final Boolean use) {
    setCredentialsSet(Boolean.TRUE.equals(use));
  }

  /** Writes the certificate picked from the OS store to a PEM file and returns its path. */
  public String extractOsCertificate() throws IOException {
    return getCredentialsText();
  }

  public boolean isPasswordStorageEnabled() {
    return isPasswordFlag();
  }

  // Kerberos

  public String getKerberosKdc() {
    return kerberosKdc;
  }

  public String getKdc() {
    return kerberosKdc;
  }

  public void setKerberosKdc(final String kdc) {
    this.kerberosKdc = StringUtils.defaultString(kdc);
  }

  public String getKerberosRealm() {
    return kerberosRealm;
  }

  public String getRealm() {
    return kerberosRealm;
  }

  public void setKerberosRealm(final String realm) {
    this.kerberosRealm = StringUtils.defaultString(realm);
  }

  public String getKerberosServiceName() {
    return kerberosServiceName;
  }

  public String getServiceName() {
    return kerberosServiceName;
  }

  public void setKerberosServiceName(final String serviceName) {
    this.kerberosServiceName = StringUtils.defaultString(serviceName);
  }

  public boolean isKerberosHostnameCanonicalization() {
    return kerberosHostnameCanonicalization;
  }

  public boolean getKerberosHostnameCanonicalization() {
    return kerberosHostnameCanonicalization;
  }

  public boolean getCanonicalizeHostName() {
    return kerberosHostnameCanonicalization;
  }

  public void setKerberosHostnameCanonicalization(final boolean canonicalize) {
    this.kerberosHostnameCanonicalization = canonicalize;
  }

  // AWS and OIDC

  public String getAwsSessionToken() {
    return getSessionTokenField();
  }

  public void setAwsSessionToken(final String token) {
    setSessionTokenField(token);
  }

  public OidcSettings getOidcSettings() {
    return oidcSettings;
  }

  public OidcSettings getOidcContext() {
    return oidcSettings;
  }

  public boolean isTargetEndpointTrusted() {
    return targetEndpointTrusted;
  }

  public void setTargetEndpointTrusted(final boolean trusted) {
    this.targetEndpointTrusted = trusted;
  }

  /** The OIDC ALLOWED_HOSTS check applies unless the target endpoint is trusted. */
  public boolean isAllowedHostsEnabled() {
    return !targetEndpointTrusted;
  }

  /** The name the OIDC sign-in prompt shows for what the user signs in to: this connection's. */
  public String getProviderName() {
    return getName();
  }

  public boolean isUseIdTokenForOidc() {
    return useIdTokenForOidc;
  }

  public boolean isUseIdToken() {
    return useIdTokenForOidc;
  }

  public void setUseIdTokenForOidc(final boolean useIdToken) {
    this.useIdTokenForOidc = useIdToken;
  }

  // databases shown in the tree

  public String[] getVisibleDbs() {
    return getFilterSettings().getDatabaseNames();
  }

  public void setVisibleDbs(final String[] databaseNames) {
    setFilterSettings(new EldaNexFilter(databaseNames));
  }

  public Boolean isShowAuthDb() {
    return isReadSettingFlag();
  }

  public void setShowAuthDb(final Boolean show) {
    setReadSettingFlag(Boolean.TRUE.equals(show));
  }

  public Boolean isShowDbsFromUserRoles() {
    return isReadSettingFlag2();
  }

  public void setShowDbsFromUserRoles(final Boolean show) {
    setReadSettingFlag2(Boolean.TRUE.equals(show));
  }

  // queries

  public boolean isUseGlobalInitDocNum() {
    return useGlobalInitDocNum;
  }

  public void setUseGlobalInitDocNum(final Boolean useGlobal) {
    // Only an explicit FALSE turns the global setting off; null keeps the default of true.
    this.useGlobalInitDocNum = !Boolean.FALSE.equals(useGlobal);
  }

  public Integer getInitDocNum() {
    return initDocNum;
  }

  public void setInitDocNum(final Integer initDocNum) {
    // Null restores the default of 50 documents.
    this.initDocNum = initDocNum == null ? 50 : initDocNum;
  }

  public Boolean getAutoRunQueries() {
    return autoRunQueries;
  }

  public void setAutoRunQueries(final Boolean autoRunQueries) {
    this.autoRunQueries = autoRunQueries;
  }

  public boolean isEnableQueryAssist() {
    return enableQueryAssist;
  }

  public void setEnableQueryAssist(final boolean enable) {
    this.enableQueryAssist = enable;
  }

  public HistorySetting getHistorySetting() {
    return historySetting;
  }

  public HistorySetting getHistoryConfig() {
    return historySetting;
  }

  public void setHistorySetting(final HistorySetting historySetting) {
    // Null is replaced by a fresh default HistorySetting, so getHistorySetting never returns null
    // after this call.
    this.historySetting = historySetting == null ? new HistorySetting() : historySetting;
  }

  public MenuAction getQuickConnectShortcut() {
    return getVaultSettings();
  }

  public void setQuickConnectShortcut(final MenuAction shortcut) {
    setVaultSettings(shortcut);
  }

  // shell and tools

  public boolean isUseGlobalMongoToolSettings() {
    return sslSettings.getUseDefaultSettings();
  }

  public void setUseGlobalMongoToolSettings(final boolean useGlobal) {
    sslSettings.setUseDefaultSettings(useGlobal);
  }

  public boolean isUseGlobalMongoShellSettings() {
    return sslSettings.getUseBundledTools();
  }

  public void setUseGlobalMongoShellSettings(final boolean useGlobal) {
    sslSettings.setUseBundledTools(useGlobal);
  }

  public ShellBinary getMongoTool() {
    return getPrimaryTool();
  }

  public void setMongoTool(final ShellBinary tool) {
    setPrimaryTool(tool);
  }

  public ShellBinary getMongoShell() {
    return getShellToolRaw();
  }

  public void setMongoShell(final ShellBinary shell) {
    setShellTool(shell);
  }

  public ToolBinary getMongodumpTool() {
    return getSecondaryTool();
  }

  public void setMongodumpTool(final ToolBinary tool) {
    setSecondaryTool(tool);
  }

  public ToolBinary getMongorestoreTool() {
    return getTertiaryTool();
  }

  public void setMongorestoreTool(final ToolBinary tool) {
    setTertiaryTool(tool);
  }

  public ToolBinary getMongodumpToolV2() {
    return getDumpToolRaw();
  }

  public void setMongodumpToolV2(final ToolBinary tool) {
    setDumpTool(tool);
  }

  public ToolBinary getMongorestoreToolV2() {
    return getRestoreToolRaw();
  }

  public void setMongorestoreToolV2(final ToolBinary tool) {
    setRestoreTool(tool);
  }

  public ToolVersion getDefaultBundledToolVersion() {
    return getBundledDumpTool();
  }

  public void setDefaultBundledToolVersion(final ToolVersion version) {
    setBundledDumpTool(version);
  }

  public ToolVersion getDefaultBundledToolVersionV2() {
    return getCustomDumpToolRaw();
  }

  public void setDefaultBundledToolVersionV2(final ToolVersion version) {
    setCustomDumpTool(version);
  }

  public ShellVersion getDefaultBundledShellVersion() {
    return getRestoreToolCache();
  }

  public void setDefaultBundledShellVersion(final ShellVersion version) {
    setRestoreToolCache(version);
  }

  public ShellVersion getDefaultBundledShellVersionV2() {
    return getCustomRestoreToolRaw();
  }

  public void setDefaultBundledShellVersionV2(final ShellVersion version) {
    setCustomRestoreTool(version);
  }

  public boolean isUseMongoRcFile() {
    return useMongoRcFile;
  }

  public void setUseMongoRcFile(final boolean use) {
    this.useMongoRcFile = use;
  }

  public String getMongoRcFilePath() {
    return mongoRcFilePath;
  }

  public void setMongoRcFilePath(final String path) {
    this.mongoRcFilePath = StringUtils.defaultString(path);
  }

  /**
   * The OIDC sign-in options of a connection.
   */
  public static final class OidcSettings {
    /**
     * Each connection owns one instance, filled by copyFrom rather than replaced; the alternate
     * getters below return the same three fields.
     */
    private boolean deviceAuthFlow;
    private boolean restrictedInternet;
    /**
     * Starts true, so a new connection uses a nonce unless it is turned off.
     */
    private boolean useNonce = true;

    /**
     * Copies the three flags one by one; other must not be null.
     */
    void copyFrom(final OidcSettings other) {
      deviceAuthFlow = other.deviceAuthFlow;
      restrictedInternet = other.restrictedInternet;
      useNonce = other.useNonce;
    }

    public boolean isDeviceAuthFlow() {
      return deviceAuthFlow;
    }

    public boolean isDeviceFlow() {
      return deviceAuthFlow;
    }

    public void setDeviceAuthFlow(final boolean deviceAuthFlow) {
      this.deviceAuthFlow = deviceAuthFlow;
    }

    public boolean isRestrictedInternet() {
      return restrictedInternet;
    }

    public boolean isInteractive() {
      return restrictedInternet;
    }

    public void setRestrictedInternet(final boolean restrictedInternet) {
      this.restrictedInternet = restrictedInternet;
    }

    public boolean isUseNonce() {
      return useNonce;
    }

    public boolean isEndSessionEnabled() {
      return useNonce;
    }

    public void setUseNonce(final boolean useNonce) {
      this.useNonce = useNonce;
    }
  }
}

