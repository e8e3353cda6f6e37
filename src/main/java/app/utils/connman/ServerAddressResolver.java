/*
 * Turns connection settings into MongoDB driver ServerAddress values. An explicit server entry
 * takes precedence and switches the settings to single connection mode. Otherwise the STANDARD
 * scheme reads addresses from the standalone, shard or host settings, and the SRV scheme resolves
 * them through a DNS lookup.
 */
package app.utils.connman;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import t3.utils.connman.model.ServerEntry;
import app.utils.connman.mongodb.MongoClientBuilder;

/**
 * Resolves the server addresses of a connection.
 */
final class ServerAddressResolver {

    private final ConnectionSettings settings;

    ServerAddressResolver(final ConnectionSettings settings) {
        this.settings = settings;
    }

    /**
     * A non-null entry changes the shared settings' connection mode as a side effect. The monitor
     * is used only on the SRV path, so it may be null when an entry is given.
     */
    List resolveAddresses(final ServerEntry entry,
            final ProgressMonitor monitor) throws Exception {

        List addresses;

        if (entry != null) {
            addresses = new ArrayList<>();
            addresses.add(new ServerAddress(entry.getHost(), entry.getPort()));

            settings.setConnectionMode(ClusterConnectionMode.SINGLE);

            return addresses;
        }

        switch (settings.getConnectionScheme()) {
            case STANDARD:
                addresses = resolveStandard();

                break;
            case SRV:
                monitor.setTaskName("Retrieving DNS Records");
                // An empty SRV host fails before any DNS query is made.
                if (StringUtils.isEmpty(settings.getSrvHost())) {
                    throw new Exception("DNS Seedlist (mongo+srv connections) "
                                        + "server name is empty.");
                }
                addresses = MongoClientBuilder.resolveSrvAddresses(settings);
                break;
            default:
                throw new Exception("Invalid connection type: " + settings.getClusterType());
        }
        return addresses;
    }

    private List resolveStandard() {
        List addresses;
        if (settings.getClusterType().isStandalone()) {
            final ServerEntry standalone = settings.getStandaloneAddress();

            addresses = new ArrayList<>();
            addresses.add(new ServerAddress(standalone.getHost(), standalone.getPort()));
        } else {
            // Sharded clusters use the shard list; any other non-standalone type, such as a
            // replica set, uses the host list.
            addresses = (settings.getClusterType().isShardedCluster()
                ? settings.getShardAddresses() : settings.getHostList())
                .stream().map(address -> new ServerAddress(address.getHost(), address.getPort()))
                .collect(Collectors.toList());
        }

        return addresses;
    }

}
