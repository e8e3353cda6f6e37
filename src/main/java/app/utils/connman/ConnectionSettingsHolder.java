/*
 * Holds fields from connection settings saved by older versions and, in upgrade, maps them onto
 * one ConnectionSettings instance that getDescriptor returns. Each step applies only when the
 * inherited stored version is below its threshold, so settings from newer versions pass through
 * unchanged. Order matters: seed addresses and the cluster mode are prepared before
 * applyPre14Settings reads them. The scheme is forced to STANDARD for versions below 25 before
 * applyServerType branches on it. Finally, the password flag is set to whether a password is
 * present.
 */
package app.utils.connman;

import com.mongodb.connection.ClusterConnectionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.pmw.tinylog.Logger;

import app.utils.PermissionChecker;
import t3.utils.connman.model.ServerEntry;
import app.utils.connman.mongodb.TlsVersion;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.ssl.CertificateTrust;

/**
 * Backwards compatibility for connection settings stored by older versions.
 */
public class ConnectionSettingsHolder extends SettingsHolder {

    /**
     * The only target of every upgrade step, and the object callers receive as the descriptor.
     */
    private final ConnectionSettings settings = new ConnectionSettings();

    protected boolean useSha1 = false;
    protected ClusterConnectionMode clusterMode = ClusterConnectionMode.SINGLE;
    protected ReadPreferenceMode primaryReadPreference = null;
    protected ReadPreferenceMode secondaryReadPreference = null;
    protected Boolean replicaSetFlag = null;
    protected String[] hostNames = null;
    protected Boolean multiSeedFlag = null;
    protected String singleHost = null;
    protected String singleReplicaSetName = null;
    protected String seedHost = null;
    protected Integer seedPort = null;

    protected ServerEntry[] seedAddresses = null;

    public ConnectionSettingsHolder(final SettingsContainer parent, final String name) {

        // requireNonNull throws NullPointerException for a null parent before the base constructor
        // runs.
        super(Objects.requireNonNull(parent), name);
    }

    @Override
    public ConnectionDescriptor getDescriptor() {
        return settings;
    }

    @Override
    public void upgrade() {
        super.upgrade();

        // This must run before applyPre14Settings, which reads seedAddresses in MULTIPLE mode.
        buildSeedAddresses();

        applyMultipleMode();
        applySha1();

        applyLegacySslSettings();
        applyPre14Settings();

        applyServerSettings();
        setStandardServerType();
        applyServerType();
        applyTlsDefault();
        applyDefaultPort();

        settings.setPasswordFlag(settings.getPassword().isSet());

    }

    /**
     * Only versions 6 and 7 are converted. An entry that ServerEntry rejects is logged and
     * skipped, so the array can be shorter than hostNames.
     */
    private void buildSeedAddresses() {
        if ((6 == version || 7 == version) && hostNames != null) {
            final List list = new ArrayList<>();
            for (final String str : hostNames) {
                try {
                    list.add(new ServerEntry(str));
                } catch (final Exception e) {
                    Logger.error(e);
                }
            }
            seedAddresses = (ServerEntry[]) list.toArray(new ServerEntry[list.size()]);
        }
    }

    private void applyMultipleMode() {
        if (isMultiSeed()) {
            clusterMode = ClusterConnectionMode.MULTIPLE;
        }
    }

    private boolean isMultiSeed() {
        // A null multiSeedFlag counts as false.
        return version < 9 && multiSeedFlag != null && multiSeedFlag;
    }

    private void applySha1() {
        if (version < 11 && useSha1) {
            settings.authMechanism = AuthMechanism.SHA1;
        }
    }

    private void applyLegacySslSettings() {
        if (version < 13) {
            // Before version 13, a non-empty root CA path means trust comes from that file.
            if (!settings.getRootCaPath().isEmpty()) {
                settings.credentials.setTrustMode(CertificateTrust.FROM_FILE);
            }

            // Without permission, file-based trust is switched to ACCEPT_ANY. This includes a
            // trust mode that was already FROM_FILE.
            if (CertificateTrust.FROM_FILE.equals(settings.credentials.getTrustMode()) && !PermissionChecker.getInstance().hasPermission()) {
                settings.credentials.setTrustMode(CertificateTrust.ACCEPT_ANY);
            }

            if (AuthMechanism.X509.equals(settings.authMechanism)) {
                settings.credentials.setUseClientCertificate(true);
            }
        }
    }

    private void applyPre14Settings() {
        if (version < 14) {
            applyConnectionMode();
            applyReadPreference();
        }
    }

    private void applyConnectionMode() {
        // clusterMode is SINGLE unless it was stored otherwise or applyMultipleMode changed it. In
        // MULTIPLE mode, a seed list is used only when replicaSetFlag is true; otherwise the
        // single seed host is used, defaulting to port 27017.
        switch (clusterMode) {
            case MULTIPLE:
                if (hasSeedList()) {
                    final List arraylist = new ArrayList<>(Arrays.asList(seedAddresses));
                    settings.setSeedAddresses(arraylist);
                } else if (seedHost != null) {
                    settings.setSeedAddress(seedHost, seedPort == null ? 27017 : seedPort);
                }
                break;
            case SINGLE:
                settings.setSingleServer(singleHost, singleReplicaSetName);
                break;
            default:
                // no action required
                break;
        }
    }

    private boolean hasSeedList() {
        return replicaSetFlag != null && replicaSetFlag && seedAddresses != null;
    }

    private void applyReadPreference() {
        // Priority runs from primary when replicaSetFlag is true, to secondary when it is false,
        // to DEFAULT. A null flag always gives DEFAULT.
        if (hasPrimaryPreference()) {
            settings.setReplicaSetReadPreference(primaryReadPreference);
        } else if (hasSecondaryPreference()) {
            settings.setReplicaSetReadPreference(secondaryReadPreference);
        } else {
            settings.setReplicaSetReadPreference(ReadPreferenceMode.DEFAULT);
        }
    }

    private boolean hasPrimaryPreference() {
        return replicaSetFlag != null && replicaSetFlag && primaryReadPreference != null;
    }

    private boolean hasSecondaryPreference() {
        return replicaSetFlag != null && !replicaSetFlag && secondaryReadPreference != null;
    }

    private void applyServerSettings() {
        if (version < 24) {
            settings.setDefaultOptions(AiSettingsChecker.getInstance().getDefaultOptions());
        }
    }

    private void setStandardServerType() {
        // Because of this, the SRV branch in applyServerType can only run for versions 25 to 27.
        if (version < 25) {
            settings.connectionScheme = UriScheme.STANDARD;
        }
    }

    private void applyServerType() {
        if (version < 28) {
            if (settings.connectionScheme == UriScheme.SRV) {
                migrateSrvToSeedlist();
            } else {
                detectServerType();
            }
        }
    }

    /**
     * Moves SRV connections to the DNS seedlist cluster type.
     */
    private void migrateSrvToSeedlist() {
        // Each value is moved to its field in the seedlist layout, and the source field is reset,
        // so the old meaning does not linger.
        settings.clusterType = ClusterType.DNS_SEEDLIST;
        settings.authSource = settings.appName;
        settings.appName = "";
        settings.secondaryTlsMode = settings.proxyType;
        settings.proxyType = ReadPreferenceMode.DEFAULT;
    }

    private void detectServerType() {
        // A single host becomes the standalone address. Zero hosts, or two or more, lead to
        // SHARDED_CLUSTER, and the host list is moved into the shard list.
        if (!settings.appName.isEmpty()) {
            // If app name is set on a non-SRV connection, then it is a replica set.
            settings.clusterType = ClusterType.REPLICA_SET;
        } else if (settings.getHostList().size() == 1) {
            settings.clusterType = ClusterType.STANDALONE;
            settings.setStandaloneAddress(settings.getHostList().get(0));
            settings.clearHostList();
        } else {
            settings.clusterType = ClusterType.SHARDED_CLUSTER;
            settings.setShardAddressList(settings.getHostList());
            settings.clearHostList();
            settings.tlsMode = settings.proxyType;
            settings.proxyType = ReadPreferenceMode.DEFAULT;
        }
    }

    private void applyTlsDefault() {
        // Only SSL-enabled settings without a protocol get TLS; an explicit protocol is kept.
        if (version < 30 && settings.credentials.isSslEnabled() && settings.credentials.getProtocol() == null) {
            settings.credentials.setProtocol(TlsVersion.TLS);
        }
    }

    private void applyDefaultPort() {
        // The default max idle value replaces max wait time in two cases: zero before version 38,
        // or exactly 10000 at version 38. For example, version 38 with 10000 is replaced, while
        // version 39 with 10000 is kept.
        if (isLegacyPortUnset()) {
            settings.setMaxWaitTimeMs(ConnectionDefaults.getMaxIdleMs());
        } else if (isPort10000()) {
            settings.setMaxWaitTimeMs(ConnectionDefaults.getMaxIdleMs());
        }
    }

    private boolean isLegacyPortUnset() {
        return version < 38 && settings.getMaxWaitTimeMs() == 0;
    }

    private boolean isPort10000() {
        return version >= 38 && version < 39 && settings.getMaxWaitTimeMs() == 10000;
    }


}
