/*
 * Builds a MongoDB connection string from connection settings. The scheme comes from the SRV flag
 * and the authority from ConnectionStringMasker, followed by the first replica set host and a
 * query of options. The option list is computed once in the constructor, while the scheme,
 * authority and host are read again on every toString.
 */
package t3.utils.gui.connection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.ConnectionSettings;

/**
 * Builds a URI based on a connection
 */
final class MongoUriBuilder {

    private final ConnectionSettings connectionInfo;
    private final List<String> options;

    MongoUriBuilder(ConnectionSettings connectionInfo) {
        this.connectionInfo = connectionInfo;
        // Options are computed once here, and each toString call reuses this list.
        this.options = buildOptions();
    }

    private URI buildUri() {
        String protocol = connectionInfo.getConnectionScheme().isSRV() ? "mongodb+srv://" : "mongodb://";
        String auth = ConnectionStringMasker.authority(connectionInfo);
        String host = firstHost();

        StringBuilder uri = new StringBuilder()
                .append(protocol)
                .append(auth)
                .append(host)
                .append("/");
        // retryWrites and loadBalanced are always added, so the list is never empty and the query
        // part is always present; for host h1:27017 the string ends in
        // h1:27017/?retryWrites=true&loadBalanced=false.
        if (!options.isEmpty()) {
            uri.append("?").append(String.join("&", options));
        }
        // URI.create throws IllegalArgumentException when the assembled string is not a valid URI,
        // for example when an option value contains an unescaped space.
        return URI.create(uri.toString());
    }

    /**
     * Assembles a URI string based on the provided connection
     *
     * @return URI string for the provided connection
     */
    @Override
    public String toString() {
        return buildUri().toString();
    }

    private List<String> buildOptions() {
        List<String> options = new ArrayList<>();

        // The query keeps the order of these calls: replicaSet, then readPreference, then
        // retryWrites and loadBalanced.
        addReplicaSetOption(options);
        addReadPreferenceOption(options);

        options.add("retryWrites=" + connectionInfo.isRetryWrites());
        options.add("loadBalanced=" + connectionInfo.isLoadBalanced());

        return options;
    }

    private void addReplicaSetOption(List<String> options) {
        // A blank name adds no replicaSet option. The replica set name applies only to replica set
        // clusters, and the seedlist name only to DNS seedlist clusters.
        if (connectionInfo.getClusterType().isReplicaSet() && StringUtils.isNotBlank(connectionInfo.getReplicaSetName())) {
            options.add("replicaSet=" + connectionInfo.getReplicaSetName());
        } else if (connectionInfo.getClusterType().isDNSSeedlist() && StringUtils.isNotBlank(connectionInfo.getSeedlistReplicaSetName())) {
            options.add("replicaSet=" + connectionInfo.getSeedlistReplicaSetName());
        }
    }


    private void addReadPreferenceOption(List<String> options) {
        if (connectionInfo.getClusterType().isStandalone()) {
            return;
        }

        String readPreference = null;
        // Cluster types not listed leave readPreference null, and the blank check below then adds
        // no option.
        switch (connectionInfo.getClusterType()) {
            case REPLICA_SET:
                readPreference = connectionInfo.getReplicaSetReadPreference().toUriString();
                break;
            case SHARDED_CLUSTER:
                readPreference = connectionInfo.getShardedReadPreference().toUriString();
                break;
            case DNS_SEEDLIST:
                readPreference = connectionInfo.getSeedlistReadPreference().toUriString();
                break;
        }

        if (StringUtils.isNotBlank(readPreference)) {
            options.add("readPreference=" + readPreference);
        }
    }

    private String firstHost() {
        String[] hosts = connectionInfo.getReplicaSetHosts();
        // With no hosts the host part is empty, and the string goes straight from the authority to
        // the slash.
        if (hosts.length > 0) {
            return hosts[0];
        }
        return "";
    }

}
