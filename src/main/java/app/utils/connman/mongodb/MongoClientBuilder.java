package app.utils.connman.mongodb;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.TagSet;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.event.ClusterDescriptionChangedEvent;
import com.mongodb.event.ClusterListener;
import com.mongodb.spi.dns.DnsClient;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.ClusterType;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionError;
import app.utils.connman.ConnectionErrors;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.ReadPreferenceMode;
import app.utils.connman.mongodb.auth.MongoAuthenticator;
import t3.utils.connman.kerberos.DefaultCallbackHandler;
import t3.utils.connman.mongodb.dns.Studio3TDnsClient;
import t3.utils.connman.model.ServerEntry;
import t3.utils.connman.version.ServerVersion;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssh.SshTunnelFactory;
import t3.utils.ssh.TunnelException;

/**
 * Opens MongoDB connections: turns ConnectionSettings into driver settings (servers or a
 * mongodb+srv seed list resolved through the program's own DNS client, TLS, read preference,
 * timeouts, proxy), creates the driver client, checks that the server answers and reads its
 * version. Also lists collections and indexes of an open connection.
 */
public class MongoClientBuilder {

	private static final MongoClientBuilder INSTANCE = new MongoClientBuilder();

	static {
		// Kerberos sign-ins take their password from the JVM's default JAAS callback handler.
		DefaultCallbackHandler.install();
	}

	private MongoClientBuilder() {
	}

	public static MongoClientBuilder getInstance() {
		return INSTANCE;
	}

	/**
	 * Connects to the servers of the settings without reporting progress.
	 */
	public MongoServerConnection build(ConnectionSettings settings) throws ConnectionError {
		return build(settings, null, ProgressMonitor.NONE);
	}

	public MongoServerConnection connect(ConnectionSettings settings) throws ConnectionError {
		return build(settings);
	}

	/**
	 * @param server one server to connect to alone (a member of a replica set), or null for the
	 *               servers of the settings
	 */
	public MongoServerConnection build(ConnectionSettings settings, ServerEntry server, ProgressMonitor monitor) throws ConnectionError {
		// The same text starts and ends the step, so the monitor can pair them.
		final String step = "Connecting to " + settings.getDisplayHost();
		monitor.startStep(step);
		MongoClient client = null;
		try {
			// The connection does not exist yet when the driver starts watching the cluster.
			AtomicReference<MongoServerConnection> opened = new AtomicReference<>();
			MongoClientSettings clientSettings = MongoClientSettings.builder(createClientSettings(settings, server, monitor))
					.applyToClusterSettings(c -> c.addClusterListener(new ClusterListener() {
						@Override
						public void clusterDescriptionChanged(ClusterDescriptionChangedEvent event) {
							// This is null until the connection is built, so changes seen during
							// the buildInfo check below are not passed on.
							MongoServerConnection connection = opened.get();
							if (connection != null) {
								connection.clusterChanged();
							}
						}
					}))
					.build();
			client = MongoClients.create(clientSettings);
			// Creating the client contacts no server; this first command does. An unreachable
			// server or a failed sign-in fails here, a timeout only after the server selection
			// timeout.
			Document buildInfo = client.getDatabase("admin").runCommand(new Document("buildInfo", 1));
			ServerVersion version = ServerVersion.parse(buildInfo.getString("version"));
			MongoUtils.applyDiscoveredSettings(settings, client, clientSettings);
			monitor.endStep(step, true, null, false);
			Logger.info("Connected to {} (server version {})", settings.getDisplayHost(), version);
			MongoServerConnection connection = new MongoServerConnection(settings, client, version);
			// Set last, so the listener only ever reaches a fully built connection.
			opened.set(connection);
			return connection;
		} catch (ConnectionError e) {
			monitor.endStep(step, false, e, false);
			throw e;
		} catch (Exception e) {
			// The cluster description is read before the client is closed below, so the error can
			// show what the driver knew of each server.
			Exception failure = e instanceof MongoTimeoutException timeout && client != null
					? new ClusterTimeoutException(timeout, client.getClusterDescription()) : e;
			if (client != null) {
				// Closed so that a failed attempt does not leave the driver's client and its
				// threads running.
				client.close();
			}
			ConnectionError error = new ConnectionError(ConnectionErrors.describeError(failure, settings), failure);
			monitor.endStep(step, false, error, false);
			throw error;
		}
	}

	/**
	 * A blank message falls back to the class name, e.g. a NullPointerException without a message
	 * gives "NullPointerException".
	 */
	private static String describe(Exception e) {
		return StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
	}

	/**
	 * The driver settings for a connection. For a DNS seed list the driver resolves the SRV and
	 * TXT records through the program's DNS client; otherwise the servers are resolved here.
	 */
	public MongoClientSettings createClientSettings(ConnectionSettings settings, ServerEntry server, ProgressMonitor monitor) throws Exception {
		MongoClientSettings.Builder builder = MongoClientSettings.builder();
		// Set for every connection. The mongodb+srv path also hands it to the ConnectionString so
		// those lookups use the same client.
		DnsClient dnsClient = Studio3TDnsClient.getInstance();
		builder.dnsClient(dnsClient);

		// A given single server always wins over a DNS seed list, so one member of an SRV cluster
		// can be opened alone.
		if (server == null && settings.getConnectionScheme().isSRV()) {
			monitor.setTaskName("Retrieving DNS Records");
			if (StringUtils.isEmpty(settings.getSrvServer())) {
				throw new ConnectionError("DNS Seedlist (mongo+srv connections) server name is empty.");
			}
			// Applied first, so the builder calls below override what the URI or its TXT records
			// set, such as the replica set name at the next step.
			builder.applyConnectionString(new ConnectionString(srvUri(settings), dnsClient));
			if (StringUtils.isNotEmpty(settings.getSrvReplicaSetName())) {
				builder.applyToClusterSettings(c -> c.requiredReplicaSetName(settings.getSrvReplicaSetName()));
			}
		} else {
			List<ServerAddress> addresses = settings.connectWith(server, monitor);
			ClusterConnectionMode mode = settings.resolveConnectionMode();
			builder.applyToClusterSettings(c -> {
				c.hosts(addresses).mode(mode);
				// Only a multi-server connection requires the set name. A direct connection to one
				// member is accepted whatever set that member reports.
				if (settings.getClusterType() == ClusterType.REPLICA_SET && mode == ClusterConnectionMode.MULTIPLE
						&& StringUtils.isNotEmpty(settings.getReplicaSet())) {
					c.requiredReplicaSetName(settings.getReplicaSet());
				}
			});
		}

		builder.readPreference(readPreference(settings));
		builder.retryWrites(settings.isRetryWrites());
		builder.retryReads(settings.isRetryReads());
		if (settings.getWriteConcern() != null) {
			builder.writeConcern(settings.getWriteConcern());
		}
		if (StringUtils.isNotEmpty(settings.getApplicationName())) {
			builder.applicationName(settings.getApplicationName());
		}

		builder.applyToSocketSettings(s -> {
			// For each of these timeouts and pool values, zero or less leaves the driver's default
			// in place.
			if (settings.getConnectTimeoutMs() > 0) {
				s.connectTimeout(settings.getConnectTimeoutMs(), TimeUnit.MILLISECONDS);
			}
			if (settings.getSocketTimeout() > 0) {
				s.readTimeout(settings.getSocketTimeout(), TimeUnit.MILLISECONDS);
			}
			if (settings.usesProxy()) {
				s.applyToProxySettings(p -> p.host(settings.getProxyHost()).port(settings.getProxyPort()));
			}
		});
		builder.applyToClusterSettings(c -> {
			if (settings.getServerSelectionTimeoutMs() > 0) {
				c.serverSelectionTimeout(settings.getServerSelectionTimeoutMs(), TimeUnit.MILLISECONDS);
			}
		});
		builder.applyToConnectionPoolSettings(p -> {
			if (settings.getPoolSize() > 0) {
				p.maxSize(settings.getPoolSize());
			}
			if (settings.getMaxWaitTimeMs() > 0) {
				p.maxConnectionIdleTime(settings.getMaxWaitTimeMs(), TimeUnit.MILLISECONDS);
			}
		});

		// The SSH branch also handles TLS, inside the tunnel, so the TLS branch below only serves
		// direct connections.
		if (settings.isSshTunnelEnabled()) {
			applySshTunnel(builder, settings);
		} else if (settings.isUseSsl()) {
			builder.applyToSslSettings(ssl -> {
				ssl.enabled(true);
				ssl.invalidHostNameAllowed(settings.allowsInvalidHostnames());
				try {
					// Settings blocks cannot throw checked exceptions, so the failure is wrapped;
					// when called from build it ends up as a ConnectionError.
					ssl.context(settings.getSslContextHolder().createContext(settings));
				} catch (Exception e) {
					throw new IllegalStateException("Cannot set up TLS: " + describe(e), e);
				}
			});
		} else {
			// Turned off explicitly, since a mongodb+srv URI turns TLS on by default.
			builder.applyToSslSettings(ssl -> ssl.enabled(false));
		}
		MongoCredential credential = MongoAuthenticator.createCredential(settings);
		if (credential != null) {
			builder.credential(credential);
		}
		return builder.build();
	}

	/**
	 * Every socket of the connection goes through the SSH server: the driver gets sockets from an
	 * SSL context whose sockets connect through a tunnel (speaking TLS inside it when the
	 * connection uses TLS), and server names are left for the SSH server to resolve.
	 */
	private static void applySshTunnel(MongoClientSettings.Builder builder, ConnectionSettings settings) throws Exception {
		javax.net.ssl.SSLContext tls = settings.isUseSsl() ? settings.getSslContextHolder().createContext(settings) : null;
		javax.net.ssl.SSLContext tunnel = TunnelSslContext.create(new TunnelSocketFactory(settings), tls);
		// No local DNS lookup happens here. The host name is kept on the returned address, so the
		// name, not a locally found address, is what the sockets get.
		builder.inetAddressResolver(host -> List.of(InetAddress.getByAddress(host, new byte[4])));
		// SSL is always on, since only then does the driver take sockets from this context;
		// without TLS those sockets pass plain bytes. With no certificate, host names go
		// unchecked.
		builder.applyToSslSettings(ssl -> ssl.enabled(true)
				.invalidHostNameAllowed(tls == null || settings.allowsInvalidHostnames())
				.context(tunnel));
	}

	/**
	 * Opens an SSH tunnel to each server (for programs that connect by themselves, such as the
	 * MongoDB tools). Servers that cannot be reached through the SSH server are left out; when
	 * none can, the last failure is thrown.
	 */
	public static List<SshTunnel> createSshTunnels(ConnectionSettings settings, List<ServerEntry> servers) throws TunnelException {
		List<SshTunnel> tunnels = new ArrayList<>();
		TunnelException failure = null;
		SshTunnelFactory factory = SshTunnelFactory.forDescriptor(settings);
		for (ServerEntry server : servers) {
			try {
				tunnels.add(factory.open(server.getHost(), server.getPort()));
			} catch (TunnelException e) {
				Logger.warn("No SSH tunnel to {}: {}", server, e.getMessage());
				failure = e;
			}
		}
		// Some opened tunnels count as success. An empty server list returns an empty list without
		// throwing.
		if (tunnels.isEmpty() && failure != null) {
			throw failure;
		}
		return tunnels;
	}

	/** "mongodb+srv://host/?srvServiceName=...", with tls=false when TLS is off. */
	static String srvUri(ConnectionSettings settings) {
		StringBuilder uri = new StringBuilder("mongodb+srv://").append(settings.getSrvServer().trim()).append("/?");
		String service = StringUtils.defaultIfBlank(settings.getSrvServiceName(), "mongodb");
		uri.append("srvServiceName=").append(service);
		if (!settings.isUseSsl()) {
			uri.append("&tls=false");
		}
		return uri.toString();
	}

	/** The read preference of the connection's topology, with its tag sets. */
	static ReadPreference readPreference(ConnectionSettings settings) {
		ReadPreferenceMode mode;
		switch (settings.getClusterType()) {
			case REPLICA_SET:
				mode = settings.getReplicaSetReadPreference();
				break;
			case SHARDED_CLUSTER:
				mode = settings.getShardedClusterReadPreference();
				break;
			case DNS_SEEDLIST:
				mode = settings.getSrvReplicaSetReadPreference();
				break;
			default:
				return ReadPreference.primary();
		}
		// Primary is returned before tag sets are looked at, since a primary read preference
		// cannot carry tags.
		if (mode == null || mode == ReadPreferenceMode.PRIMARY) {
			return ReadPreference.primary();
		}
		List<TagSet> tags = new ArrayList<>();
		for (Object o : settings.getReadPreferenceTagSets()) {
			if (o instanceof TagSet tagSet) {
				tags.add(tagSet);
			}
		}
		return tags.isEmpty() ? mode.toReadPreference() : ReadPreference.valueOf(mode.toUriString(), tags);
	}

	/**
	 * The servers of a mongodb+srv connection: the SRV records of
	 * "_&lt;service&gt;._tcp.&lt;host&gt;", looked up through the program's DNS client.
	 */
	public static List<ServerAddress> resolveSrvAddresses(ConnectionSettings settings) {
		String host = settings.getSrvServer().trim();
		String service = StringUtils.defaultIfBlank(settings.getSrvServiceName(), "mongodb");
		List<ServerAddress> addresses = new ArrayList<>();
		for (Object record : Studio3TDnsClient.getInstance().getResourceRecordData("_" + service + "._tcp." + host, "SRV")) {
			// "priority weight port target."
			String[] parts = String.valueOf(record).trim().split("\\s+");
			// E.g. "0 5 27017 shard-00.example.net." gives shard-00.example.net:27017; priority
			// and weight are not used. One bad record fails the whole lookup.
			if (parts.length != 4) {
				throw new IllegalStateException("Malformed SRV record for " + host + ": " + record);
			}
			String target = StringUtils.removeEnd(parts[3], ".");
			checkSameDomain(host, target);
			addresses.add(new ServerAddress(target, Integer.parseInt(parts[2])));
		}
		if (addresses.isEmpty()) {
			throw new IllegalStateException("No SRV record found for " + host);
		}
		return addresses;
	}

	public static List<ServerAddress> resolveSeedlist(ConnectionSettings settings) {
		return resolveSrvAddresses(settings);
	}

	/**
	 * An SRV target must lie in the domain of the SRV host (its name without the first label),
	 * as the driver also requires; "localhost" names the local machine for one-label hosts.
	 */
	private static void checkSameDomain(String srvHost, String target) {
		String host = srvHost.toLowerCase(Locale.ROOT);
		int dot = host.indexOf('.');
		// Hosts with fewer than three labels, like "example.net", are not checked.
		if (dot < 0 || host.indexOf('.', dot + 1) < 0) {
			return;
		}
		// The domain keeps its leading dot. For "cluster0.example.net" it is ".example.net", so
		// "shard.example.net" passes and "notexample.net" does not.
		String domain = host.substring(dot);
		if (!target.toLowerCase(Locale.ROOT).endsWith(domain)) {
			throw new IllegalStateException("The SRV record target " + target + " is not in the domain " + domain.substring(1));
		}
	}

	// ---- listing an open connection ----

	public List<CollectionInfo> listCollections(MongoServerConnection connection, String databaseName) {
		MongoDatabase database = connection.getDatabase(databaseName);
		List<CollectionInfo> result = new ArrayList<>();
		for (Document d : database.listCollections()) {
			CollectionInfo info = new CollectionInfo();
			info.name = d.getString("name");
			info.type = typeOf(d);
			Document options = d.get("options", Document.class);
			info.options = options == null ? null : options.toBsonDocument();
			Document idInfo = d.get("info", Document.class);
			info.uuid = idInfo == null ? null : idInfo.get("uuid", java.util.UUID.class);
			result.add(info);
		}
		return result;
	}

	public List<CollectionInfo> listCollectionInfos(MongoServerConnection connection, String databaseName) {
		return listCollections(connection, databaseName);
	}

	public List<String> listCollectionNames(MongoServerConnection connection, String databaseName) {
		List<String> names = new ArrayList<>();
		connection.getDatabase(databaseName).listCollectionNames().into(names);
		return names;
	}

	public List<Document> listIndexes(MongoServerConnection connection, String databaseName, String collectionName) {
		List<Document> indexes = new ArrayList<>();
		connection.getDatabase(databaseName).getCollection(collectionName).listIndexes().into(indexes);
		return indexes;
	}

	private static CollectionType typeOf(Document d) {
		String type = d.getString("type");
		// A missing type is read as a plain collection. Its options then tell time series and
		// clustered collections apart, time series first.
		if (type == null || "collection".equals(type)) {
			Document options = d.get("options", Document.class);
			if (options != null && options.containsKey("timeseries")) {
				return CollectionType.TIMESERIES;
			}
			if (options != null && options.containsKey("clusteredIndex")) {
				return CollectionType.CLUSTERED_COLLECTION;
			}
			return CollectionType.COLLECTION;
		}
		switch (type) {
			case "view":
				return CollectionType.VIEW;
			case "timeseries":
				return CollectionType.TIMESERIES;
			default:
				return CollectionType.OTHER;
		}
	}
}
