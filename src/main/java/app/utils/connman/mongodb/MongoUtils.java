/*
 * Static helpers that work out MongoDB connection details from ConnectionSettings and from a
 * connected driver client. They choose a default database, with the "$external" authentication
 * source mapped to admin. After a client has connected through an SRV host spec, they copy the
 * discovered replica set name and credential source back into settings that left them blank. They
 * read the topology-specific endpoint or cluster name as an Optional. They also render a
 * certificate as PEM bytes. Nothing here keeps state: each method reads, and at most updates, the
 * ConnectionSettings it is given.
 */
package app.utils.connman.mongodb;

import com.google.common.base.Strings;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.ConnectionSettings;
import app.utils.connman.ReadPreferenceMode;

public class MongoUtils {
    static final String EXTERNAL_DB = "$external";
    private static final String ADMIN_DB = "admin";
    private static final String TEST_DB = "test";

    /**
     * Without a database this gives "test". With database "$external" it gives "admin", because an
     * external source holds no user data. Any other name is returned unchanged.
     */
    static String defaultDatabase(ConnectionSettings connection) {
        if (!connection.hasDatabase()) {
            return TEST_DB;
        }
        return usesExternalSource(connection) ? ADMIN_DB : connection.getDatabase();
    }

    static boolean usesExternalSource(ConnectionSettings connection) {
        return isExternalSource(connection.getDatabase());
    }

    static boolean isExternalSource(String authSource) {
        return EXTERNAL_DB.equals(authSource);
    }

    static void applyDiscoveredSettings(
        ConnectionSettings connection,
        MongoClient client,
        MongoClientSettings settings
    ) {
        // Only SRV host specs are touched, because only there can the driver learn settings the
        // user never typed.
        if (connection.getHostSpec().isSRV()) {
            String replicaSetName = client.getClusterDescription()
                    .getClusterSettings()
                    .getRequiredReplicaSetName();
            // Fills the replica set name only when the stored value is exactly the empty string; a
            // null stored value is left alone. A blank discovered name is ignored.
            if ("".equals(connection.getReplicaSetName())
                    && !StringUtils.isEmpty(replicaSetName)) {
                connection.setReplicaSetName(replicaSetName);
            }

            // The auth source is filled under the same rule: the stored value must be the empty
            // string and the credential must carry a non-empty source.
            if (needsAuthSource(connection, settings)) {
                connection.setAuthSource(settings.getCredential().getSource());
            }
        }
    }

    private static boolean needsAuthSource(
        ConnectionSettings connection,
        MongoClientSettings settings
    ) {
        return "".equals(connection.getAuthSource())
                && settings.getCredential() != null
                && !StringUtils.isEmpty(settings.getCredential().getSource());
    }

    /**
     * Writes the certificate's encoded bytes as Base64 between BEGIN and END lines, all with CRLF
     * line ends.
     */
    public static byte[] toPem(Certificate cert) throws CertificateEncodingException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);

        byte[] bytes = cert.getEncoded();
        stream.write("-----BEGIN CERTIFICATE-----\r\n".getBytes(StandardCharsets.US_ASCII));

        byte[] encoded = Base64.getEncoder().encode(bytes);
        int written = 0;
        for (byte b : encoded) {
            stream.write(b);
            written++;

            // Breaks the Base64 text every 64 characters. For 130 characters this writes two full
            // lines, then a line of 2 characters.
            if (written == 64) {
                written = 0;
                stream.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        }

        // Ends a partial last line. When the length is an exact multiple of 64, such as 128, the
        // loop has already written the final CRLF and written is 0, so nothing extra is added.
        if (written != 0) {
            stream.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }

        stream.write("-----END CERTIFICATE-----\r\n".getBytes(StandardCharsets.US_ASCII));

        return stream.toByteArray();
    }

    public static Optional<ReadPreferenceMode> findClusterEndpoint(ConnectionSettings connection) {
        ReadPreferenceMode endpoint = null;

        // Topologies are checked in a fixed order: replica set, then sharded cluster, then DNS
        // seedlist. Any other topology, or a null endpoint, gives an empty Optional.
        if (connection.getTopology().isReplicaSet()) {
            endpoint = connection.getReplicaSetEndpoint();
        } else if (connection.getTopology().isShardedCluster()) {
            endpoint = connection.getShardedEndpoint();
        } else if (connection.getTopology().isDNSSeedlist()) {
            endpoint = connection.getSeedlistEndpoint();
        }

        return Optional.ofNullable(endpoint);
    }

    public static Optional findReplicaSetName(ConnectionSettings connection) {
        String clusterName = null;
        if (connection.getTopology().isReplicaSet()) {
            clusterName = connection.getReplicaSetName();
        } else if (connection.getTopology().isDNSSeedlist()) {
            clusterName = connection.getSeedlistName();
        }

        // A sharded topology, or a null or empty name, gives an empty Optional.
        if (Strings.isNullOrEmpty(clusterName)) {
            return Optional.empty();
        }
        return Optional.of(clusterName);
    }
}
