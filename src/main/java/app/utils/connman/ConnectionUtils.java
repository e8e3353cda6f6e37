package app.utils.connman;

import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.WriteConcern;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import app.utils.Serializer;
import t3.utils.connman.model.ServerEntry;
import t3.utils.actions.MenuAction;
import t3.utils.ssl.StringEscaper;

public class ConnectionUtils {

	/** Host name endings of hosted MongoDB services (Atlas, DocumentDB, Cosmos DB and others). */
	private static final List<String> HOSTED_SERVICE_HOSTS = List.of(".mongodb.net", ".mongodb.com",
			".docdb.amazonaws.com", ".mongo.cosmos.azure.com", ".documents.azure.com", ".mlab.com", ".dblayer.com",
			".objectrocket.com", ".objectrocket.net", ".scalegrid.io", ".scalegrid.net", ".digitalocean.com",
			".amazonaws.com");

	/**
	 * A connection to this machine: its first host is localhost, 127.0.0.1 or ::1. A connection
	 * through an SSH tunnel, or with no hosts, is not local.
	 */
	public static boolean isLocalConnection(ConnectionDescriptor conn) {
		if (conn == null || conn.isUsingSshTunnel() || conn.getHosts().isEmpty()) {
			return false;
		}
		// Only the first host is checked, and a null name becomes empty. The first two names match
		// by substring, so a host such as localhost.example also counts, while ::1 must match
		// exactly.
		String host = StringUtils.defaultString(conn.getHosts().get(0).getHost());
		return host.contains("localhost") || host.contains("127.0.0.1") || host.equals("::1");
	}

	/** Whether the connection is read-only or may not export; no connection is not restricted. */
	public static boolean isRestricted(ConnectionDescriptor conn) {
		return conn != null && conn.isRestricted();
	}

	/** Tells that a restricted connection's data may only go to connections on this machine. */
	public static void showRestrictedNotice(Shell shell) {
		MessageDialog.openWarning(shell, "Restricted connection",
				"This connection is restricted: its data can only be exported together with connections to this machine.");
	}

	/** Tells that an operation is not allowed while the read-only lock is on. */
	public static void showBlocked(Shell shell, String operation) {
		MessageDialog.openWarning(shell, "Read-Only Lock",
				String.format("This connection is locked read-only, %s is not allowed.", operation));
	}

	/** A connection to a hosted MongoDB service, known by the name of its first host. */
	public static boolean isNetworkConnection(ConnectionDescriptor conn) {
		// Unlike isLocalConnection, an SSH tunnel does not stop the match here.
		if (conn == null || conn.getHosts().isEmpty()) {
			return false;
		}
		// Example: cluster0.abc.mongodb.net contains .mongodb.net and gives true, while a null
		// host becomes empty text and matches no entry.
		String host = StringUtils.defaultString(conn.getHosts().get(0).getHost());
		return HOSTED_SERVICE_HOSTS.stream().anyMatch(host::contains);
	}

	/**
	 * Joins with a bare comma and no spaces, the form splitCsv reads back; splitCsv also trims,
	 * drops blanks and removes duplicates.
	 */
	public static String joinCsv(String[] items) {
		return String.join(",", items);
	}

	/**
	 * Builds a JSON-like array with one object per tag set, each tag written as quoted name and
	 * value. For example, one set holding dc=east and rack=1 gives [{"dc": "east","rack": "1"}],
	 * and an empty list gives [].
	 */
	public static String tagSetsToJson(List<TagSet> tags) {

		List<String> setStrings = new ArrayList<>();

		for (TagSet tagSet : tags) {

			ArrayList<String> tagStrings = new ArrayList<>();

			tagSet.iterator().forEachRemaining(t ->
				tagStrings.add(String.format("\"%s\": \"%s\"", t.getName(), t.getValue()))
			);

			setStrings.add(String.format("{%s}", StringUtils.join(tagStrings, ",")));
		}

		return String.format("[%s]", StringUtils.join(setStrings, ","));
	}


	/**
	 * Summarises a server list for display: an empty list gives none, one server gives its own
	 * toString, and more give a count, for example 3 servers.
	 */
	public static String describeServers(List<ServerEntry> serverList) {

		switch (serverList.size()) {
			case 0:
				return "none";
			case 1:
				return serverList.get(0).toString();
			default:
				return serverList.size() + " servers";
		}
	}

	
	/**
	 * Builds name (user@server) text from the short server string. The user part is added only for
	 * LDAP, Kerberos and the two SCRAM modes, and is escaped for X.509. Every other mode,
	 * MONGODB_AWS included, shows no user. Example: name prod, user alice and SHA256 give prod
	 * (alice@ followed by the short string and a closing bracket.
	 */
	public static String describeShort(ConnectionSettings conn) {

		String host = conn.getName() + " (";

		switch (conn.getAuthenticationMode()) {
			case LDAP:
			case KERBEROS:
			case SHA1:
			case SHA256:
				host += userPrefix(conn);
				break;

			case X509:
				host += x509Prefix(conn);
				break;
		}

		host += conn.toShortString() + ")";

		return host;
	}

	/**
	 * Same shape as describeShort, but it uses the full server string from toFullString(false),
	 * and MONGODB_AWS also gets the user part.
	 */
	public static String describeFull(ConnectionSettings conn) {

		String host = conn.getName() + " (";

		switch (conn.getAuthenticationMode()) {
			case LDAP:
			case KERBEROS:
			case SHA1:
			case SHA256:
			case MONGODB_AWS:
				host += userPrefix(conn);
				break;

			case X509:
				host += x509Prefix(conn);
				break;
		}

		host += conn.toFullString(false) + ")";

		return host;
	}

	private static String userPrefix(ConnectionSettings conn) {
		return conn.getUserName() + "@";
	}

	/**
	 * X.509 user names go through StringEscaper before the @ is added; the other modes use the raw
	 * name.
	 */
	private static String x509Prefix(ConnectionSettings conn) {
		return StringEscaper.escape(conn.getUserName()) + "@";
	}

	/**
	 * Multi-line dump of most settings for logs. The replica set and sharded host lists are copied
	 * and then sorted in natural order, which needs ServerEntry to be Comparable. The stored lists
	 * stay untouched and the text does not depend on their order. Passwords and passphrases appear
	 * only as fixed (not disclosed) text.
	 */
	public static String toDebugString(ConnectionSettings conn) {

		ArrayList<ServerEntry> replicaSetMembers = new ArrayList<>(conn.getReplicaSetMembers());
		replicaSetMembers.sort(null);

		ArrayList<ServerEntry> shardedClusterServers = new ArrayList<>(conn.getShardedClusterHosts());
		shardedClusterServers.sort(null);

		// A missing shortcut prints as null instead of failing on name().
		MenuAction quickAction = conn.getQuickConnectShortcut();

		return "MongoConnectionInfo{" +
			"\n  id=" + conn.getId() +
			",\n  name='" + conn.getName() + '\'' +
			",\n  connectionStringFormat=" + conn.getConnectionStringFormat() +
			",\n  connectionType=" + conn.getConnectionType() +
			",\n  standaloneServer=" + conn.getStandaloneServer() +
			",\n  replicaSetMembers=" + replicaSetMembers +
			",\n  replicaSetName=" + conn.getReplicaSetName() +
			",\n  replicaSetReadPreference=" + conn.getReplicaSetReadPreference() +
			",\n  shardedClusterHosts=" + shardedClusterServers +
			",\n  shardedClusterReadPreference=" + conn.getShardedClusterReadPreference() +
			",\n  srvServer=" + conn.getSrvServer() +
			",\n  srvReplicaSetName=" + conn.getSrvReplicaSetName() +
			",\n  srvServiceName=" + conn.getSrvServiceName() +
			",\n  srvRreplicaSetReadPreference=" + conn.getSrvReplicaSetReadPreference() +
			",\n  replicaSet=" + conn.getReplicaSetName() +
			",\n  readPreference=" + conn.getReplicaSetReadPreference() +
			",\n  userDB='" + conn.getUserDb() + '\'' +
			",\n  userName='" + conn.getUserName() + '\'' +
			",\n  userPwd=(not disclosed)" +
			",\n  persistPwd=" + conn.isPersistPassword() +
			",\n  lastAccessed=" + conn.getLastAccessed() +
			",\n  useSSH=" + conn.isUseSsh() +
			",\n  sshAddress='" + conn.getSshAddress() + '\'' +
			",\n  sshPort='" + conn.getSshPort() + '\'' +
			",\n  sshUserName='" + conn.getSshUserName() + '\'' +
			",\n  sshPassword=(not disclosed)" +
			",\n  sshAuthMode=" + conn.getSshAuthMode() +
			",\n  useSSL=" + conn.isUseSsl() +
			",\n  certPreference=" + conn.getCertPreference() +
			",\n  sslTlsVersion=" + conn.getSslTlsVersion() +
			",\n  sshPrivateKeyPath='" + conn.getSshPrivateKeyPath() + '\'' +
			",\n  sshPrivateKeyPassword=(not disclosed)" +
			",\n  useSshPrivateKeyPassword=" + conn.isUseSshPrivateKeyPassword() +
			",\n  authenticationMode=" + conn.getAuthenticationMode().toString() +
			",\n  kerberosKDC =" + conn.getKerberosKdc() +
			",\n  kerberosRealm=" + conn.getKerberosRealm() +
			",\n  kerberosServiceName=" + conn.getKerberosServiceName() +
			",\n  kerberosHostnameCanonicalization=" + conn.getKerberosHostnameCanonicalization() +
			",\n  clientCertPath=" + conn.getClientCertPath() +
			",\n  useClientCertPassword=" + conn.isUseClientCertPassword() +
			",\n  clientCertPassword=(not disclosed)" +
			",\n  rootCACertPath=" + conn.getRootCaCertPath() +
			",\n  proxyType=" + conn.getProxyType() +
			",\n  proxyProtocol=" + conn.getProxyProtocol() +
			",\n  proxyHost=" + conn.getProxyHost() +
			",\n  proxyPort=" + conn.getProxyPort() +
			",\n  readOnly=" + conn.isReadOnly() +
			",\n  forceLock=" + conn.isForceLock() +
			",\n  restrictExport=" + conn.isRestrictExport() +
			",\n  retryWrites=" + conn.isRetryWrites() +
			",\n  loadBalanced=" + conn.isLoadBalanced() +
			",\n  quickConnectShortcut=" + (quickAction == null ? "null" : quickAction.name()) +
			",\n  appName=" + conn.getAppName() +
			"\n}";
	}

	/**
	 * Splits on commas, trims each part and drops blank ones. The parts go through a Set, so
	 * duplicates are removed and the order is not kept. Example: " a, b,,a " gives a and b in no
	 * fixed order. The input must not be null, since trim is called on it first.
	 */
	public static String[] splitCsv(String csvFieldValue) {

		if (csvFieldValue.trim().isEmpty())
			return new String[]{};

		Set<String> items = Arrays.stream(csvFieldValue.split(","))
			.map(String::trim)
            .filter(s -> !s.isEmpty())
			.collect(Collectors.toSet());

		return items.toArray(new String[items.size()]);
	}

	/**
	 * Handles two of the three flags writeLockFlags writes, CIforceLock and CIrestrictExport. For
	 * either, it parses the node text, where anything but true (ignoring case) is false, sets the
	 * flag on ret and returns true. For any other name it changes nothing and returns false,
	 * telling the caller the node was not consumed.
	 */
	public static boolean readBooleanField(String nodeName, HierarchicalStreamReader reader,
											  ConnectionSettings ret) {

		switch (nodeName) {
			case "CIforceLock":
				ret.setForceLock(Boolean.parseBoolean(reader.getValue()));
				return true;

			case "CIrestrictExport":
				ret.setRestrictExport(Boolean.parseBoolean(reader.getValue()));
				return true;

			default:
				return false;
		}
	}

	/**
	 * A new connection from a MongoDB connection string (mongodb:// or mongodb+srv://): its
	 * servers, replica set, read preference, TLS, user, password, authentication mechanism and
	 * database, and timeouts. The name is the first host.
	 *
	 * @throws IllegalArgumentException when the text is no valid connection string
	 */
	public static ConnectionSettings fromUri(String uri) {
		// The input is trimmed first; the driver's ConnectionString does all parsing and throws on
		// a bad string before any settings object is made.
		ConnectionString cs = new ConnectionString(uri.trim());
		ConnectionSettings settings = new ConnectionSettings();
		// An absent load-balanced option (null) counts as false.
		settings.setLoadBalanced(Boolean.TRUE.equals(cs.isLoadBalanced()));
		// Each host text from the driver becomes a ServerEntry; this list is used only by the
		// non-SRV branches.
		List<ServerEntry> hosts = cs.getHosts().stream().map(ServerEntry::parse).collect(Collectors.toList());
		if (cs.isSrvProtocol()) {
			settings.setConnectionScheme(UriScheme.SRV);
			settings.setClusterType(ClusterType.DNS_SEEDLIST);
			settings.setSrvServer(cs.getHosts().get(0));
			if (cs.getSrvServiceName() != null) {
				settings.setSrvServiceName(cs.getSrvServiceName());
			}
			if (cs.getRequiredReplicaSetName() != null) {
				settings.setSrvReplicaSetName(cs.getRequiredReplicaSetName());
			}
		} else if (cs.getRequiredReplicaSetName() != null || hosts.size() > 1) {
			settings.setClusterType(cs.getRequiredReplicaSetName() != null ? ClusterType.REPLICA_SET : ClusterType.SHARDED_CLUSTER);
			settings.setHostAddresses(hosts);
			if (cs.getRequiredReplicaSetName() != null) {
				settings.setReplicaSetName(cs.getRequiredReplicaSetName());
			} else {
				settings.setShardAddresses(hosts.toArray(new ServerEntry[0]));
			}
		} else {
			settings.setClusterType(ClusterType.STANDALONE);
			settings.setStandaloneAddress(hosts.get(0));
		}
		// One read preference is copied into all three per-type fields, so it applies whichever
		// cluster type is in use.
		if (cs.getReadPreference() != null) {
			ReadPreferenceMode mode = ReadPreferenceMode.fromString(cs.getReadPreference().getName());
			settings.setReplicaSetReadPreference(mode);
			settings.setShardedClusterReadPreference(mode);
			settings.setSrvReplicaSetReadPreference(mode);
		}
		if (cs.getSslEnabled() != null) {
			settings.setUseSsl(cs.getSslEnabled());
		}
		// This option is only ever switched on here; a false or absent value leaves the field as
		// the new object has it.
		if (Boolean.TRUE.equals(cs.getSslInvalidHostnameAllowed())) {
			settings.setAllowInvalidHostnames(true);
		}
		if (cs.getRetryWritesValue() != null) {
			settings.setRetryWrites(cs.getRetryWritesValue());
		}
		if (cs.getApplicationName() != null) {
			settings.setApplicationName(cs.getApplicationName());
		}
		// Each timeout is copied only when the string sets it; otherwise the new object's own
		// value stays.
		if (cs.getConnectTimeout() != null) {
			settings.setConnectTimeout(cs.getConnectTimeout());
		}
		if (cs.getSocketTimeout() != null) {
			settings.setSocketTimeout(cs.getSocketTimeout());
		}
		if (cs.getServerSelectionTimeout() != null) {
			settings.setServerSelectionTimeoutMs(cs.getServerSelectionTimeout());
		}
		// Each credential part is copied only when present. The password is set with the flag
		// true, as this package's importer does for imported passwords.
		MongoCredential credential = cs.getCredential();
		if (credential != null) {
			settings.setAuthMechanism(mechanismOf(credential));
			if (credential.getUserName() != null) {
				settings.setUsername(credential.getUserName());
			}
			if (credential.getSource() != null) {
				settings.setAuthenticationDatabase(credential.getSource());
			}
			if (credential.getPassword() != null) {
				settings.setPassword(credential.getPassword(), true);
			}
		}
		// The name is the first host text as written, for example cluster0.example.net for an SRV
		// string.
		settings.setName(cs.getHosts().get(0));
		return settings;
	}

	/**
	 * Maps the driver's mechanism name to AuthMechanism. With no mechanism given, a user name
	 * means SHA256 and no user means NONE; an unknown name also falls back to SHA256. Example:
	 * PLAIN maps to LDAP and GSSAPI to KERBEROS.
	 */
	private static AuthMechanism mechanismOf(MongoCredential credential) {
		String mechanism = credential.getMechanism();
		if (mechanism == null) {
			return credential.getUserName() == null ? AuthMechanism.NONE : AuthMechanism.SHA256;
		}
		switch (mechanism) {
			case "SCRAM-SHA-1":
				return AuthMechanism.SHA1;
			case "SCRAM-SHA-256":
				return AuthMechanism.SHA256;
			case "MONGODB-X509":
				return AuthMechanism.X509;
			case "GSSAPI":
				return AuthMechanism.KERBEROS;
			case "PLAIN":
				return AuthMechanism.LDAP;
			case "MONGODB-AWS":
				return AuthMechanism.MONGODB_AWS;
			case "MONGODB-OIDC":
				return AuthMechanism.OIDC;
			default:
				return AuthMechanism.SHA256;
		}
	}



	/**
	 * Deserialises through Serializer and accepts only a ConnectionSettings result; any other type
	 * raises XStreamException naming its class.
	 */
	public static ConnectionSettings parseConnection(String xmlString) throws XStreamException {

		Object result = Serializer.fromXML(xmlString);

		if (result instanceof ConnectionSettings) {
			return (ConnectionSettings) result;

		} else {
			throw new XStreamException("Unexpected data type " + result.getClass());
		}
	}
	
	/**
	 * ConnectionSettings is written as CI through its own converter, and tag sets and tags get
	 * their own converters and CI-prefixed element names. WriteConcern, TagSet and Tag are added
	 * to XStream's allowed types for reading.
	 */
	public static void registerConverters(XStream x) {

		x.registerConverter(new ConnectionSettingsConverter());

		x.aliasType("CI", ConnectionSettings.class);

		x.registerConverter(new TagSetConverter(x.getMapper()));

		x.alias("CIReadPreferenceTagSet", TagSet.class);
		x.registerConverter(new ReadPreferenceTagConverter());

		x.alias("CIReadPreferenceTag", Tag.class);

		x.allowTypes(new Class[] { WriteConcern.class, TagSet.class, Tag.class });
	}

	/**
	 * Writes CIhistorySetting and then CIhistorySettingExtension, each as the toString of that
	 * part of the history config. Like the writers below, it opens an element, writes a value and
	 * closes it, so it must run inside the parent element being marshalled.
	 */
	static void writeHistorySetting(HierarchicalStreamWriter writer,
									MarshallingContext context,
									ConnectionSettings conn) {

		writer.startNode("CIhistorySetting");
		context.convertAnother(conn.getHistoryConfig().getSetting().toString());
		writer.endNode();

		writer.startNode("CIhistorySettingExtension");
		context.convertAnother(conn.getHistoryConfig().getExtension().toString());
		writer.endNode();
	}

	static void writeLoadBalanced(HierarchicalStreamWriter writer,
								  MarshallingContext context,
							      ConnectionSettings conn) {

		writer.startNode("CIisLoadBalanced");
		context.convertAnother(conn.isLoadBalanced());
		writer.endNode();
	}
	
	/**
	 * Writes the name as raw text with setValue, not through the context as the boolean writers
	 * around it do.
	 */
	static void writeApplicationName(HierarchicalStreamWriter writer, ConnectionSettings conn) {

		writer.startNode("CIapplicationName");
		writer.setValue(conn.getAppName());
		writer.endNode();
	}
	
	static void writeIdTokenForOidc(HierarchicalStreamWriter writer,
									MarshallingContext context,
							  		ConnectionSettings conn) {

		writer.startNode("CIuseIDTokenForOIDC");
		context.convertAnother(conn.isUseIdTokenForOidc());
		writer.endNode();
	}
	
	static void writeTargetEndpointTrusted(HierarchicalStreamWriter writer,
								  		   MarshallingContext context,
							      		   ConnectionSettings conn) {

		writer.startNode("CIisTargetEndpointTrusted");
		context.convertAnother(conn.isTargetEndpointTrusted());
		writer.endNode();
	}
	
	/**
	 * This writer and the two after it read their flag from getOidcSettings, which must not be
	 * null at this point.
	 */
	static void writeRestrictedInternet(HierarchicalStreamWriter writer,
								  		MarshallingContext context,
							      		ConnectionSettings conn) {

		writer.startNode("CIisRestrictedInternet");
		context.convertAnother(conn.getOidcSettings().isRestrictedInternet());
		writer.endNode();
	}
	
	static void writeDeviceAuthFlow(HierarchicalStreamWriter writer,
								    MarshallingContext context,
							        ConnectionSettings conn) {

		writer.startNode("CIisDeviceAuthFlow");
		context.convertAnother(conn.getOidcSettings().isDeviceAuthFlow());
		writer.endNode();
	}
	
	static void writeUseNonce(HierarchicalStreamWriter writer,
							  MarshallingContext context,
							  ConnectionSettings conn) {

		writer.startNode("CIisUseNonce");
		context.convertAnother(conn.getOidcSettings().isUseNonce());
		writer.endNode();
	}
	
	/**
	 * Writes the read lock, force lock and restrict export flags in that order; readBooleanField
	 * reads back the last two.
	 */
	static void writeLockFlags(HierarchicalStreamWriter writer, MarshallingContext context, ConnectionSettings conn) {

		writer.startNode("CIreadLock");
		context.convertAnother(conn.isReadOnly());
		writer.endNode();

		writer.startNode("CIforceLock");
		context.convertAnother(conn.isForceLock());
		writer.endNode();

		writer.startNode("CIrestrictExport");
		context.convertAnother(conn.isRestrictExport());
		writer.endNode();
	}
}
