/*
 * Converts ConnectionSettings objects to and from XStream node trees, with one named child node
 * per setting. On writing, marshal lets the base converter emit its part first, then calls the
 * write helpers and the ConnectionUtils writers in a fixed order, so the stored nodes follow that
 * order. On reading, readNode (the per-node hook this class overrides) tries the base handler,
 * then ConnectionUtils.readBooleanField, then a chain of read helpers joined by ||, stopping at
 * the first one that claims the name. Some names are only read, such as older aliases and fields
 * kept on the holder. A few readers copy a value into its V2 counterpart, so a V2 node written
 * later overwrites that copy.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.mongodb.WriteConcern;
import com.mongodb.connection.ClusterConnectionMode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.EnumStrings;
import t3.utils.actions.MenuAction;
import t3.utils.ssl.CertificateTrust;
import t3.utils.connman.model.ServerEntry;
import t3.utils.crypto.MasterKey;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.shell.ShellLocator;
import t3.utils.shell.ShellVersion;
import t3.utils.tools.ToolLocator;
import t3.utils.tools.ToolVersion;

/**
 * Handles a single type, ConnectionSettings. On the read side it fills a ConnectionSettingsHolder
 * made by createHolder: the read helpers set values on the holder's settings object and, for some
 * older names, on fields of the holder itself.
 */
class ConnectionSettingsConverter extends BaseSettingsConverter {
    /**
     * Matches by exact class equality, so a subclass of ConnectionSettings is not claimed by this
     * converter.
     */
    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(ConnectionSettings.class);
    }

    /**
     * Writes every setting as a named child node, and these names are the contract with readNode:
     * if a name is renamed here without adding it to a read helper, that value is not read back on
     * loading. Order matters for paired nodes. CImongoTool is written before CImongoShell, and
     * CIdefaultBundledToolVersion before CIdefaultBundledToolVersionV2. On reading, the V2 node
     * therefore arrives second and overrides the copy made by the first node's reader.
     */
    @Override
    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConnectionSettings connectionSettings = (ConnectionSettings) obj;
        super.marshal(connectionSettings, writer, context);
        writeAuthSettings(connectionSettings, writer, context);
        writeClientCertPassword(connectionSettings, writer, context);
        writeCertAndTimeoutSettings(connectionSettings, writer, context);
        writeHostSettings(connectionSettings, writer, context);
        writeWriteConcernSettings(connectionSettings, writer, context);
        writeToolSettings(connectionSettings, writer, context);
        // The node name is spelled CRFile while the getter says RcFile; readMongoRcNodes matches
        // this exact spelling, so the two must change together.
        writer.startNode("CIuseMongoCRFile");
        context.convertAnother(connectionSettings.isUseMongoRcFile());
        writer.endNode();
        writer.startNode("CImongoRCFilePath");
        context.convertAnother(connectionSettings.getMongoRcFilePath());
        writer.endNode();
        writeClusterSettings(connectionSettings, writer, context);
        writeShellSettings(connectionSettings, writer, context);
        writeShellToolSettings(connectionSettings, writer, context);
        writeReadSettings(connectionSettings, writer, context);
        ConnectionUtils.writeHistorySetting(writer, context, connectionSettings);
        ConnectionUtils.writeLoadBalanced(writer, context, connectionSettings);
        ConnectionUtils.writeApplicationName(writer, connectionSettings);
        ConnectionUtils.writeIdTokenForOidc(writer, context, connectionSettings);
        ConnectionUtils.writeTargetEndpointTrusted(writer, context, connectionSettings);
        ConnectionUtils.writeRestrictedInternet(writer, context, connectionSettings);
        ConnectionUtils.writeDeviceAuthFlow(writer, context, connectionSettings);
        ConnectionUtils.writeUseNonce(writer, context, connectionSettings);
        ConnectionUtils.writeLockFlags(writer, context, connectionSettings);
    }

    /**
     * Writes the CI6 value, the SSL flag, the idle time, the visible databases, the authentication
     * mode, the Kerberos fields, the client certificate path and its password flag. Plain strings
     * go through setValue as text. Booleans, numbers and arrays go through convertAnother, so
     * XStream picks their converters and the readers can ask for the matching type.
     */
    private void writeAuthSettings(ConnectionSettings cs, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CI6");
        writer.setValue(cs.getCi6Value());
        writer.endNode();
        writer.startNode("CIuseSSL");
        context.convertAnother(cs.isUseSsl());
        writer.endNode();
        writer.startNode("CIadvancedMaxConnectionIdleTime");
        context.convertAnother(cs.getMaxConnectionIdleTime());
        writer.endNode();
        writer.startNode("CIvisibleDBs");
        context.convertAnother(cs.getVisibleDbs());
        writer.endNode();
        writer.startNode("CIauthenticationMode");
        // Stored as toString text; readVisibleDbsAndAuthenticationMode parses it back with
        // AuthMechanism.fromString.
        writer.setValue(cs.getAuthenticationMode().toString());
        writer.endNode();
        writer.startNode("CIkerberosKDC");
        writer.setValue(cs.getKerberosKdc());
        writer.endNode();
        writer.startNode("CIkerberosRealm");
        writer.setValue(cs.getKerberosRealm());
        writer.endNode();
        writer.startNode("CIkerberosServiceName");
        writer.setValue(cs.getKerberosServiceName());
        writer.endNode();
        writer.startNode("CIclientCertPath");
        writer.setValue(cs.getClientCertPath());
        writer.endNode();
        writer.startNode("CIuseClientCertPassword");
        context.convertAnother(cs.isUseClientCertPassword());
        writer.endNode();
    }

    /**
     * The node CIclientCertPassword_v2 is written either way. It holds the real SecureValue when
     * password storage is enabled, and a new empty SecureValue otherwise. Because the node is
     * always present, readClientCertPassword always finds it, and with storage off the loaded
     * password is set to that empty value.
     */
    private void writeClientCertPassword(ConnectionSettings cs, HierarchicalStreamWriter writer, MarshallingContext context) {
        if (cs.isPasswordStorageEnabled()) {
            writer.startNode("CIclientCertPassword_v2");
            context.convertAnother(cs.getClientCertPassword());
            writer.endNode();
            return;
        }
        writer.startNode("CIclientCertPassword_v2");
        context.convertAnother(new SecureValue());
        writer.endNode();
    }

    /**
     * Writes the CA certificate path, the certificate preference, the replica set read preference,
     * the invalid-hostname flag and the three timeouts; readCaCertNodes, readReadPreferenceNodes
     * and readTimeoutNodes read them back.
     */
    private void writeCertAndTimeoutSettings(ConnectionSettings connectionSettings, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CIrootCACertPath");
        writer.setValue(connectionSettings.getRootCaCertPath());
        writer.endNode();
        writer.startNode("CIcertificateUsagePreference");
        // EnumStrings.toText produces the text that CertificateTrust.fromString parses in
        // readCaCertNodes.
        writer.setValue(EnumStrings.toText(connectionSettings.getCertPreference()));
        writer.endNode();
        writer.startNode("CIreadPreference");
        writer.setValue(connectionSettings.getReplicaSetReadPreference().toString());
        writer.endNode();
        writer.startNode("CIsslAllowInvalidHostnames");
        context.convertAnother(connectionSettings.isSslAllowInvalidHostnames());
        writer.endNode();
        writer.startNode("CIadvancedServerSelectionTimeout");
        context.convertAnother(connectionSettings.getServerSelectionTimeout());
        writer.endNode();
        writer.startNode("CIadvancedSocketTimeout");
        context.convertAnother(connectionSettings.getSocketTimeout());
        writer.endNode();
        writer.startNode("CIadvancedConnectTimeout");
        context.convertAnother(connectionSettings.getConnectTimeout());
        writer.endNode();
    }

    /**
     * Writes the SNI host, the Kerberos canonicalization flag, the connection scheme, the SRV
     * server and the replica set name.
     */
    private void writeHostSettings(ConnectionSettings cs, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CIsniHostName");
        // A null SNI host is written as an empty string, and readHostNameNodes turns an empty
        // string back into null. A null value therefore round-trips as null -> "" -> null.
        writer.setValue(Strings.nullToEmpty(cs.getSniHostName()));
        writer.endNode();
        writer.startNode("CIkerberosHostnameCanonicalization");
        context.convertAnother(cs.isKerberosHostnameCanonicalization());
        writer.endNode();
        writer.startNode("CIconnectionType");
        // The same scheme is written again as CIconnStringFormat in writeClusterSettings. Both
        // readers set the same field, so the later node decides, and since both hold equal text
        // the result is the same.
        writer.setValue(cs.getConnectionScheme().toString());
        writer.endNode();
        writer.startNode("CIsrvServer");
        context.convertAnother(cs.getSrvServer());
        writer.endNode();
        writer.startNode("CIreplicaSet");
        context.convertAnother(cs.getReplicaSet());
        writer.endNode();
    }

    private void writeWriteConcernSettings(ConnectionSettings connectionSettings, HierarchicalStreamWriter writer, MarshallingContext context) {
        // CIwriteConcern is skipped when no write concern is set. On reading, the setter is then
        // never called, and the settings keep whatever write concern they started with.
        if (connectionSettings.getWriteConcern() != null) {
            writer.startNode("CIwriteConcern");
            context.convertAnother(connectionSettings.getWriteConcern());
            writer.endNode();
        }
        writer.startNode("CIretryWrites");
        context.convertAnother(connectionSettings.isRetryWrites());
        writer.endNode();
        writer.startNode("CIuseGlobalMongoToolSettings");
        context.convertAnother(connectionSettings.isUseGlobalMongoToolSettings());
        writer.endNode();
    }

    private void writeClusterSettings(ConnectionSettings cs, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CIconnType");
        writer.setValue(cs.getClusterType().toString());
        writer.endNode();
        writer.startNode("CIconnStringFormat");
        writer.setValue(cs.getConnectionScheme().toString());
        writer.endNode();
        writer.startNode("CIhostAddresses");
        // The host list is copied into a new ArrayList before conversion, so the stored form is
        // that of an ArrayList whatever collection the getter returns; readClusterNodes reads it
        // back as a List.
        context.convertAnother(new ArrayList<>(cs.getHostAddresses()));
        writer.endNode();
        writer.startNode("CIshardedClusterReadPreference");
        writer.setValue(cs.getShardedClusterReadPreference().toString());
        writer.endNode();
        writer.startNode("CIstandaloneAddress");
        // The toString text written here is what ServerEntry.parse reads in readAddressNodes; text
        // it cannot parse falls back to an empty ServerEntry there.
        writer.setValue(cs.getStandaloneAddress().toString());
        writer.endNode();
        writer.startNode("CIsrvReplicaSet");
        context.convertAnother(cs.getSrvReplicaSetName());
        writer.endNode();
        writer.startNode("CIsrvReadPreference");
        writer.setValue(cs.getSrvReplicaSetReadPreference().toString());
        writer.endNode();
    }

    /**
     * Writes the display flags, the TLS version and the global shell settings flag, all read back
     * by readDisplayNodes and readShellNodes.
     */
    private void writeShellSettings(ConnectionSettings cs, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CIshowDBsFromUserRoles");
        context.convertAnother(cs.isShowDbsFromUserRoles());
        writer.endNode();
        writer.startNode("CIshowAuthDB");
        context.convertAnother(cs.isShowAuthDb());
        writer.endNode();
        writer.startNode("CIsslTlsVersion");
        // A null TLS version is stored as an empty string, otherwise its protocol name is stored;
        // readDisplayNodes hands that text to setSslTlsVersion unchanged.
        writer.setValue(cs.getSslTlsVersion() == null ? "" : cs.getSslTlsVersion().getProtocol());
        writer.endNode();
        writer.startNode("CIuseGlobalMongoShellSettings");
        context.convertAnother(cs.isUseGlobalMongoShellSettings());
        writer.endNode();
    }

    /**
     * Writes the read preference tag sets, the initial document count settings, the optional AWS
     * token and auto-run flag, query assist, the SRV service name and the maximum pool size.
     */
    private void writeReadSettings(ConnectionSettings connectionSettings, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CIreadPreferenceTagSets");
        // As with the host list, a fresh ArrayList copy is written; readDocumentNodes reads it
        // back as a raw List.
        context.convertAnother(new ArrayList<>(connectionSettings.getReadPreferenceTagSets()));
        writer.endNode();
        writer.startNode("CIuseGlobalInitDocNum");
        context.convertAnother(connectionSettings.isUseGlobalInitDocNum());
        writer.endNode();
        writer.startNode("CIinitDocNum");
        context.convertAnother(connectionSettings.getInitDocNum());
        writer.endNode();
        // The token node exists only when the token is non-empty, and readQueryNodes also ignores
        // an empty value. An absent or blank token therefore leaves the stored token unchanged.
        if (!Strings.isNullOrEmpty(connectionSettings.getAwsSessionToken())) {
            writer.startNode("CIawsSessionToken");
            writer.setValue(connectionSettings.getAwsSessionToken());
            writer.endNode();
        }
        // Omitted when null. When present it is read back with Boolean.parseBoolean, so any text
        // other than "true" (in any case) becomes false.
        if (connectionSettings.getAutoRunQueries() != null) {
            writer.startNode("CIautoRunQueries");
            context.convertAnother(connectionSettings.getAutoRunQueries());
            writer.endNode();
        }
        writer.startNode("CIenableQueryAssist");
        context.convertAnother(connectionSettings.isEnableQueryAssist());
        writer.endNode();
        writer.startNode("CIsrvServiceName");
        context.convertAnother(connectionSettings.getSrvServiceName());
        writer.endNode();
        writer.startNode("CIadvancedMaxConnectionPoolSize");
        // Taken from the nested pool settings object; readPoolAndHistoryNodes sets it back on that
        // same nested object rather than replacing the object.
        context.convertAnother(connectionSettings.getConnectionPoolSettings().getMaxPoolSize());
        writer.endNode();
    }

    /**
     * Tools are stored by path, with an empty string for a missing tool. The readers turn each
     * path back into an object through ShellLocator or ToolLocator.
     */
    private void writeToolSettings(ConnectionSettings connectionSettings, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("CIdefaultBundledToolVersion");
        context.convertAnother(connectionSettings.getDefaultBundledToolVersion());
        writer.endNode();
        writer.startNode("CImongoTool");
        context.convertAnother(connectionSettings.getMongoTool() == null ? "" : connectionSettings.getMongoTool().getPath());
        writer.endNode();
        writer.startNode("CImongodumpTool");
        context.convertAnother(connectionSettings.getMongodumpTool() == null ? "" : connectionSettings.getMongodumpTool().getPath());
        writer.endNode();
        writer.startNode("CImongorestoreTool");
        context.convertAnother(connectionSettings.getMongorestoreTool() == null ? "" : connectionSettings.getMongorestoreTool().getPath());
        writer.endNode();
    }

    /**
     * The older CIdefaultBundledShellVersion node is written only when set, and always before the
     * V2 node. On reading, readShellNodes first copies the older version into the V2 field, and
     * then the V2 node replaces it with its own value.
     */
    private void writeShellToolSettings(ConnectionSettings connectionSettings, HierarchicalStreamWriter writer, MarshallingContext context) {
        if (connectionSettings.getDefaultBundledShellVersion() != null) {
            writer.startNode("CIdefaultBundledShellVersion");
            context.convertAnother(connectionSettings.getDefaultBundledShellVersion());
            writer.endNode();
        }
        writer.startNode("CIdefaultBundledShellVersionV2");
        context.convertAnother(connectionSettings.getDefaultBundledShellVersionV2());
        writer.endNode();
        writer.startNode("CImongoShell");
        context.convertAnother(connectionSettings.getMongoShell() == null ? "" : connectionSettings.getMongoShell().getPath());
        writer.endNode();
        writer.startNode("CIdefaultBundledToolVersionV2");
        context.convertAnother(connectionSettings.getDefaultBundledToolVersionV2());
        writer.endNode();
        writer.startNode("CImongodumpToolV2");
        context.convertAnother(connectionSettings.getMongodumpToolV2() == null ? "" : connectionSettings.getMongodumpToolV2().getPath());
        writer.endNode();
        writer.startNode("CImongorestoreToolV2");
        context.convertAnother(connectionSettings.getMongorestoreToolV2() == null ? "" : connectionSettings.getMongorestoreToolV2().getPath());
        writer.endNode();
    }

    /**
     * Returns true when the node name was consumed. The base handler is tried first, so this class
     * never sees any name that the base handler accepts. After that,
     * ConnectionUtils.readBooleanField and then the five grouped readers are joined by ||, which
     * stops at the first one that returns true. Each helper returns false for names it does not
     * list, so an unknown name passes through all of them and readNode returns false.
     */
    @Override
    protected boolean readNode(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, SettingsHolder settingsHolder) {
        if (super.readNode(nodeName, reader, context, settingsHolder)) {
            return true;
        }
        // The casts rely on the holder having been built by createHolder, which always makes a
        // ConnectionSettingsHolder, and on its settings being a ConnectionSettings.
        ConnectionSettingsHolder connectionSettingsHolder = (ConnectionSettingsHolder) settingsHolder;
        ConnectionSettings connectionSettings = (ConnectionSettings) settingsHolder.getSettings();
        return ConnectionUtils.readBooleanField(nodeName, reader, connectionSettings) || readHolderNodes(nodeName, reader, context, connectionSettingsHolder) || readSecurityNodes(nodeName, reader, context, connectionSettings) || readServerAndToolNodes(nodeName, reader, context, connectionSettings) || readClusterAndShellNodes(nodeName, reader, context, connectionSettings) || readQueryAndOidcNodes(nodeName, reader, context, connectionSettings);
    }

    /**
     * Groups the readers that need the holder itself with the visible-databases, Kerberos and
     * client certificate readers; like readNode, it stops at the first match.
     */
    private boolean readHolderNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettingsHolder connectionSettingsHolder) {
        ConnectionSettings connectionSettings = (ConnectionSettings) connectionSettingsHolder.getSettings();
        return readLegacyNodes(nodeName, reader, context, connectionSettingsHolder) || readReplicaNodes(nodeName, reader, context, connectionSettingsHolder) || readConnectionModeNodes(nodeName, reader, context, connectionSettingsHolder) || readVisibleDbsAndAuthenticationMode(nodeName, reader, context, connectionSettings) || readKerberosNodes(nodeName, reader, connectionSettings) || readClientCertNodes(nodeName, reader, context, connectionSettings);
    }

    /**
     * Each grouped reader is itself an || chain over narrower readers. The position of a helper in
     * these chains therefore sets the order in which names are searched, though the names handled
     * by different helpers do not overlap.
     */
    private boolean readSecurityNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        return readClientCertPassword(nodeName, reader, context, connectionSettings) || readCaCertNodes(nodeName, reader, connectionSettings) || readReadPreferenceNodes(nodeName, reader, context, connectionSettings) || readTimeoutNodes(nodeName, reader, context, connectionSettings) || readHostNameNodes(nodeName, reader, connectionSettings);
    }

    private boolean readServerAndToolNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        return readConnectionTypeNodes(nodeName, reader, connectionSettings) || readWriteNodes(nodeName, reader, context, connectionSettings) || readToolSettingNodes(nodeName, reader, connectionSettings) || readMongoToolNode(nodeName, reader, connectionSettings) || readDumpRestoreNodes(nodeName, reader, connectionSettings) || readMongoRcNodes(nodeName, reader, connectionSettings);
    }

    private boolean readClusterAndShellNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        return readClusterNodes(nodeName, reader, context, connectionSettings) || readAddressNodes(nodeName, reader, connectionSettings) || readDisplayNodes(nodeName, reader, context, connectionSettings) || readShellNodes(nodeName, reader, connectionSettings) || readToolV2Nodes(nodeName, reader, connectionSettings);
    }

    private boolean readQueryAndOidcNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        return readDocumentNodes(nodeName, reader, context, connectionSettings) || readQueryNodes(nodeName, reader, connectionSettings) || readPoolAndHistoryNodes(nodeName, reader, context, connectionSettings) || readApplicationName(nodeName, reader, connectionSettings) || readOidcNodes(nodeName, reader, connectionSettings);
    }

    /**
     * CI3, CI4 and CI5 fill fields on the holder rather than on the settings, while CI6 and
     * CIuseSSL go to the settings. marshal never writes CI3, CI4 or CI5, so those three are only
     * read.
     */
    private boolean readLegacyNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettingsHolder connectionSettingsHolder) {
        ConnectionSettings connectionSettings = (ConnectionSettings) connectionSettingsHolder.getSettings();
        switch (nodeName) {
            case "CI3":
                connectionSettingsHolder.singleHost = reader.getValue();
                break;
            case "CI4":
                connectionSettingsHolder.singleReplicaSetName = reader.getValue();
                break;
            case "CI5":
                // convertAnother with Boolean.class reads the node text through XStream's Boolean
                // conversion; the settings object is passed only as the parent.
                connectionSettingsHolder.useSha1 = (Boolean) context.convertAnother(connectionSettings, Boolean.class);
                break;
            case "CI6":
                connectionSettings.setCi6Value(reader.getValue());
                break;
            case "CIuseSSL":
                connectionSettings.setUseSsl((Boolean) context.convertAnother(connectionSettings, Boolean.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Reads replica nodes that marshal never writes, all into holder fields: a flag, a primary
     * read preference, seed host names as a String[] and members as a ServerEntry[].
     */
    private boolean readReplicaNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettingsHolder connectionSettingsHolder) {
        ConnectionSettings connectionSettings = (ConnectionSettings) connectionSettingsHolder.getSettings();
        switch (nodeName) {
            case "CIreplicaUse":
                connectionSettingsHolder.replicaSetFlag = (Boolean) context.convertAnother(connectionSettings, Boolean.class);
                break;
            case "CIreplicaReadPrefs":
                connectionSettingsHolder.primaryReadPreference = ReadPreferenceMode.fromString(reader.getValue());
                break;
            case "CIreplicaSeeds":
                connectionSettingsHolder.hostNames = (String[]) context.convertAnother(connectionSettings, String[].class);
                break;
            case "CIreplicaMembers":
                connectionSettingsHolder.seedAddresses = (ServerEntry[]) context.convertAnother(connectionSettings, ServerEntry[].class);
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean readConnectionModeNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettingsHolder connectionSettingsHolder) {
        ConnectionSettings connectionSettings = (ConnectionSettings) connectionSettingsHolder.getSettings();
        switch (nodeName) {
            case "CIadvancedMaxConnectionIdleTime":
                connectionSettings.setMaxConnectionIdleTime((Integer) context.convertAnother(connectionSettings, Integer.class));
                break;
            case "CIconnectionMode":
                // The value is lower-cased before the comparisons. "ReplicaSet" therefore sets
                // multiSeedFlag true with MULTIPLE, and "Direct" gives false with SINGLE. Any
                // other text, including an empty one, gives false with MULTIPLE.
                String connectionMode = reader.getValue().toLowerCase();
                connectionSettingsHolder.multiSeedFlag = "replicaset".equals(connectionMode);
                connectionSettingsHolder.clusterMode = "direct".equals(connectionMode) ? ClusterConnectionMode.SINGLE : ClusterConnectionMode.MULTIPLE;
                break;
            case "CIshardAdvancedReplicaReadPrefs":
                connectionSettingsHolder.secondaryReadPreference = ReadPreferenceMode.fromString(reader.getValue());
                break;
            case "CIshardServer":
                connectionSettingsHolder.seedHost = reader.getValue();
                break;
            case "CIshardPort":
                connectionSettingsHolder.seedPort = (Integer) context.convertAnother(connectionSettings, Integer.class);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns true for both names. For CIvisibleDBs the result is stored only when convertAnother
     * returns a String[]; any other result leaves the visible databases unchanged.
     */
    private boolean readVisibleDbsAndAuthenticationMode(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIvisibleDBs":
                Object visibleDBs = context.convertAnother(connectionSettings, String[].class);
                if (visibleDBs instanceof String[]) {
                    connectionSettings.setVisibleDbs((String[]) visibleDBs);
                    break;
                }
                break;
            case "CIauthenticationMode":
                break;
            default:
                return false;
        }
        // Both matched nodes end up setting the authentication mode from the node value.
        connectionSettings.setAuthenticationMode(AuthMechanism.fromString(reader.getValue()));
        return true;
    }

    /**
     * Each Kerberos node is copied as raw text, matching how writeAuthSettings stores these fields
     * with setValue.
     */
    private boolean readKerberosNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIkerberosKDC":
                connectionSettings.setKerberosKdc(reader.getValue());
                break;
            case "CIkerberosRealm":
                connectionSettings.setKerberosRealm(reader.getValue());
                break;
            case "CIkerberosServiceName":
                connectionSettings.setKerberosServiceName(reader.getValue());
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Accepts the CIx509 aliases alongside the names that marshal writes, so either spelling fills
     * the same field; if both appear, the later node overwrites the earlier one.
     */
    private boolean readClientCertNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIclientCertPath":
            case "CIx509ClientCertPath":
                connectionSettings.setClientCertPath(reader.getValue());
                break;
            case "CIx509UseClientCertPassword":
            case "CIuseClientCertPassword":
                connectionSettings.setUseClientCertPassword((Boolean) context.convertAnother(connectionSettings, Boolean.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Two formats are accepted. The older names hold encrypted bytes, which are decrypted with the
     * MasterKey singleton and wrapped in a new SecureValue. CIclientCertPassword_v2, the only name
     * marshal writes, is converted straight into a SecureValue.
     */
    private boolean readClientCertPassword(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIclientCertPassword":
            case "CIx509ClientCertPassword":
                connectionSettings.setClientCertPassword(new SecureValue(MasterKey.getInstance().decrypt((byte[]) context.convertAnother(connectionSettings, byte[].class))));
                break;
            case "CIclientCertPassword_v2":
                connectionSettings.setClientCertPassword((SecureValue) context.convertAnother(connectionSettings, SecureValue.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * CIx509ServerCACertPath is read as an alias of CIrootCACertPath; the preference text is
     * parsed by CertificateTrust.fromString.
     */
    private boolean readCaCertNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIrootCACertPath":
            case "CIx509ServerCACertPath":
                connectionSettings.setRootCaCertPath(reader.getValue());
                break;
            case "CIcertificateUsagePreference":
                connectionSettings.setCertPreference(CertificateTrust.fromString(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean readReadPreferenceNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIreadPreference":
                connectionSettings.setReplicaSetReadPreference(ReadPreferenceMode.fromString(reader.getValue()));
                break;
            case "CIsslAllowInvalidHostnames":
                connectionSettings.setSslAllowInvalidHostnames((Boolean) context.convertAnother(connectionSettings, Boolean.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Each timeout node is read through XStream as an Integer and passed to its setter; the three
     * names match the ones written by writeCertAndTimeoutSettings.
     */
    private boolean readTimeoutNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIadvancedConnectTimeout":
                connectionSettings.setConnectTimeout((Integer) context.convertAnother(connectionSettings, Integer.class));
                break;
            case "CIadvancedServerSelectionTimeout":
                connectionSettings.setServerSelectionTimeout((Integer) context.convertAnother(connectionSettings, Integer.class));
                break;
            case "CIadvancedSocketTimeout":
                connectionSettings.setSocketTimeout((Integer) context.convertAnother(connectionSettings, Integer.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * These flags use Boolean.parseBoolean, so only "true" (ignoring case) gives true, and a
     * missing or malformed value gives false.
     */
    private boolean readHostNameNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIkerberosHostnameCanonicalization":
                connectionSettings.setKerberosHostnameCanonicalization(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIreadLock":
                connectionSettings.setReadLock(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIsniHostName":
                connectionSettings.setSniHostName(reader.getValue());
                // An empty SNI host becomes null, undoing the nullToEmpty applied in
                // writeHostSettings.
                if (connectionSettings.getSniHostName().isEmpty()) {
                    connectionSettings.setSniHostName(null);
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * For the replica set and the SRV server, if the getter reports null after the setter runs,
     * the field is set to the empty string instead.
     */
    private boolean readConnectionTypeNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIconnectionType":
                connectionSettings.setConnectionScheme(UriScheme.fromString(reader.getValue()));
                break;
            case "CIreplicaSet":
                connectionSettings.setReplicaSetName(reader.getValue());
                if (connectionSettings.getReplicaSet() == null) {
                    connectionSettings.setReplicaSetName("");
                    break;
                }
                break;
            case "CIsrvServer":
                connectionSettings.setSrvServer(reader.getValue());
                if (connectionSettings.getSrvServer() == null) {
                    connectionSettings.setSrvServer("");
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean readWriteNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIretryWrites":
                connectionSettings.setRetryWrites(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIwriteConcern":
                connectionSettings.setWriteConcern((WriteConcern) context.convertAnother(connectionSettings, WriteConcern.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The version node returns true directly; the effect is the same as the break used for the
     * other name.
     */
    private boolean readToolSettingNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIdefaultBundledToolVersion":
                // String.valueOf turns a null value into the text "null", which
                // setBundledToolVersion then treats as a version other than V1005.
                setBundledToolVersion(connectionSettings, String.valueOf(reader.getValue()));
                return true;
            case "CIuseGlobalMongoToolSettings":
                connectionSettings.setUseGlobalMongoToolSettings(Boolean.parseBoolean(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The CImongoTool path also fills the shell when none is set yet. Because marshal writes
     * CImongoShell later, a stored shell path then replaces this copy in readToolV2Nodes.
     */
    private boolean readMongoToolNode(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CImongoTool":
                connectionSettings.setMongoTool(ShellLocator.locate(String.valueOf(reader.getValue()), !connectionSettings.isImported()));
                if (connectionSettings.getMongoShell() == null) {
                    connectionSettings.setMongoShell(connectionSettings.getMongoTool());
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Each V1 tool is also copied into its V2 field when that field is still null. The
     * CImongodumpToolV2 and CImongorestoreToolV2 nodes, which marshal writes later, then replace
     * those copies.
     */
    private boolean readDumpRestoreNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CImongodumpTool":
                connectionSettings.setMongodumpTool(ToolLocator.locate(String.valueOf(reader.getValue()), !connectionSettings.isImported()));
                if (connectionSettings.getMongodumpToolV2() == null) {
                    connectionSettings.setMongodumpToolV2(connectionSettings.getMongodumpTool());
                    break;
                }
                break;
            case "CImongorestoreTool":
                connectionSettings.setMongorestoreTool(ToolLocator.locate(String.valueOf(reader.getValue()), !connectionSettings.isImported()));
                if (connectionSettings.getMongorestoreToolV2() == null) {
                    connectionSettings.setMongorestoreToolV2(connectionSettings.getMongorestoreTool());
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The path is passed through String.valueOf, and the flag is parsed with Boolean.parseBoolean,
     * so any text other than "true" means false.
     */
    private boolean readMongoRcNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CImongoRCFilePath":
                connectionSettings.setMongoRcFilePath(String.valueOf(reader.getValue()));
                break;
            case "CIuseMongoCRFile":
                connectionSettings.setUseMongoRcFile(Boolean.parseBoolean(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * CIconnType is parsed with ClusterType.valueOf on the raw text that toString produced in
     * writeClusterSettings. CIconnStringFormat sets the same scheme field as CIconnectionType.
     */
    private boolean readClusterNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIconnStringFormat":
                connectionSettings.setConnectionScheme(UriScheme.fromString(reader.getValue()));
                break;
            case "CIconnType":
                connectionSettings.setClusterType(ClusterType.valueOf(reader.getValue()));
                break;
            case "CIhostAddresses":
                // Read with List.class to match the ArrayList copy stored by writeClusterSettings.
                connectionSettings.setHostAddresses((List) context.convertAnother(connectionSettings, List.class));
                break;
            case "CIshardedClusterReadPreference":
                connectionSettings.setShardedClusterReadPreference(ReadPreferenceMode.fromString(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A standalone address that ServerEntry.parse rejects is logged and replaced with an empty
     * ServerEntry. The node still counts as consumed, so one bad value does not stop the other
     * nodes from loading.
     */
    private boolean readAddressNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIsrvReadPreference":
                connectionSettings.setSrvReplicaSetReadPreference(ReadPreferenceMode.fromString(reader.getValue()));
                break;
            case "CIsrvReplicaSet":
                connectionSettings.setSrvReplicaSetName(reader.getValue());
                // A null SRV replica set name read back is replaced with the empty string.
                if (connectionSettings.getSrvReplicaSetName() == null) {
                    connectionSettings.setSrvReplicaSetName("");
                    break;
                }
                break;
            case "CIstandaloneAddress":
                try {
                    connectionSettings.setStandaloneAddress(ServerEntry.parse(reader.getValue()));
                    break;
                } catch (Exception e) {
                    Logger.error(e);
                    connectionSettings.setStandaloneAddress(new ServerEntry());
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * The display flags come through XStream's Boolean conversion. The TLS version text, which
     * writeShellSettings writes as an empty string when unset, is handed to setSslTlsVersion
     * unchanged.
     */
    private boolean readDisplayNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIshowAuthDB":
                connectionSettings.setShowAuthDb((Boolean) context.convertAnother(connectionSettings, Boolean.class));
                break;
            case "CIshowDBsFromUserRoles":
                connectionSettings.setShowDbsFromUserRoles((Boolean) context.convertAnother(connectionSettings, Boolean.class));
                break;
            case "CIsslTlsVersion":
                connectionSettings.setSslTlsVersion(reader.getValue());
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean readShellNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            // The older shell version node sets both fields, with getFromValueOrDefault mapping
            // the text to a ShellVersion. The CIdefaultBundledShellVersionV2 node, which marshal
            // writes afterwards, overrides the V2 copy.
            case "CIdefaultBundledShellVersion":
                connectionSettings.setDefaultBundledShellVersion(ShellVersion.getFromValueOrDefault(reader.getValue()));
                connectionSettings.setDefaultBundledShellVersionV2(connectionSettings.getDefaultBundledShellVersion());
                break;
            case "CIdefaultBundledShellVersionV2":
                connectionSettings.setDefaultBundledShellVersionV2(ShellVersion.getFromValueOrDefault(reader.getValue()));
                break;
            case "CIquickConnectShortcut":
                // An empty value leaves the shortcut as it was. Otherwise the text must be a
                // MenuAction constant name, and an unknown name is logged and clears the shortcut
                // to null. The node counts as consumed in every case.
                String menuAction = reader.getValue();
                if (!StringUtils.isEmpty(menuAction)) {
                    try {
                        connectionSettings.setQuickConnectShortcut(MenuAction.valueOf(menuAction));
                        break;
                    } catch (IllegalArgumentException e) {
                        Logger.error(e, "Could not parse CIquickConnectShortcut value: " + menuAction);
                        connectionSettings.setQuickConnectShortcut((MenuAction) null);
                        break;
                    }
                }
                break;
            case "CIuseGlobalMongoShellSettings":
                connectionSettings.setUseGlobalMongoShellSettings(Boolean.parseBoolean(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Reads the V2 tool nodes directly, without the copying done for the V1 nodes. A tool version
     * text other than V1005 is reset to the default by setBundledToolVersionV2.
     */
    private boolean readToolV2Nodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIdefaultBundledToolVersionV2":
                setBundledToolVersionV2(connectionSettings, String.valueOf(reader.getValue()));
                break;
            case "CImongoShell":
                connectionSettings.setMongoShell(ShellLocator.locate(String.valueOf(reader.getValue()), !connectionSettings.isImported()));
                break;
            case "CImongodumpToolV2":
                connectionSettings.setMongodumpToolV2(ToolLocator.locate(String.valueOf(reader.getValue()), !connectionSettings.isImported()));
                break;
            case "CImongorestoreToolV2":
                connectionSettings.setMongorestoreToolV2(ToolLocator.locate(String.valueOf(reader.getValue()), !connectionSettings.isImported()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * CIuseGlobalInitDocNum uses Boolean.valueOf, which gives true only for "true" in any case.
     * CIinitDocNum is read as an Integer, and the tag sets as a raw List that matches the
     * ArrayList copy written by writeReadSettings.
     */
    private boolean readDocumentNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIinitDocNum":
                connectionSettings.setInitDocNum((Integer) context.convertAnother(connectionSettings, Integer.class));
                break;
            case "CIreadPreferenceTagSets":
                connectionSettings.setReadPreferenceTagSets((List) context.convertAnother(connectionSettings, List.class));
                break;
            case "CIuseGlobalInitDocNum":
                connectionSettings.setUseGlobalInitDocNum(Boolean.valueOf(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * CIautoRunQueries is boxed with Boolean.valueOf so the setter receives a Boolean object. An
     * empty AWS token is turned into null by emptyToNull and then skipped, which keeps any
     * existing token.
     */
    private boolean readQueryNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIautoRunQueries":
                connectionSettings.setAutoRunQueries(Boolean.valueOf(Boolean.parseBoolean(reader.getValue())));
                break;
            case "CIawsSessionToken":
                String awsSessionToken = Strings.emptyToNull(reader.getValue());
                if (awsSessionToken != null) {
                    connectionSettings.setAwsSessionToken(awsSessionToken);
                    break;
                }
                break;
            case "CIenableQueryAssist":
                connectionSettings.setEnableQueryAssist(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIsrvServiceName":
                connectionSettings.setSrvServiceName(reader.getValue());
                // A null SRV service name read back is replaced with the empty string, as the SRV
                // server and replica set names are.
                if (connectionSettings.getSrvServiceName() == null) {
                    connectionSettings.setSrvServiceName("");
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * HistorySetting.parse replaces the whole history object. CIhistorySettingExtension instead
     * calls setExtension on the existing object, so it needs getHistorySetting to return one, such
     * as the object parsed from an earlier CIhistorySetting node.
     */
    private boolean readPoolAndHistoryNodes(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIadvancedMaxConnectionPoolSize":
                connectionSettings.getConnectionPoolSettings().setMaxPoolSize((Integer) context.convertAnother(connectionSettings, Integer.class));
                break;
            case "CIhistorySetting":
                connectionSettings.setHistorySetting(HistorySetting.parse(reader.getValue()));
                break;
            case "CIhistorySettingExtension":
                connectionSettings.getHistorySetting().setExtension(reader.getValue());
                break;
            case "CIisLoadBalanced":
                connectionSettings.setLoadBalanced(Boolean.parseBoolean(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Both branches return true, so the node is consumed even when empty. An empty name becomes
     * null through emptyToNull, and the current application name is kept.
     */
    private boolean readApplicationName(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIapplicationName":
                String applicationName = Strings.emptyToNull(reader.getValue());
                if (applicationName != null) {
                    connectionSettings.setApplicationName(applicationName);
                    return true;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Three flags go into the nested OIDC settings object and two onto the settings themselves.
     * All five are parsed with Boolean.parseBoolean, so a missing or malformed value gives false.
     */
    private boolean readOidcNodes(String nodeName, HierarchicalStreamReader reader, ConnectionSettings connectionSettings) {
        switch (nodeName) {
            case "CIisDeviceAuthFlow":
                connectionSettings.getOidcSettings().setDeviceAuthFlow(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIisRestrictedInternet":
                connectionSettings.getOidcSettings().setRestrictedInternet(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIisTargetEndpointTrusted":
                connectionSettings.setTargetEndpointTrusted(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIisUseNonce":
                connectionSettings.getOidcSettings().setUseNonce(Boolean.parseBoolean(reader.getValue()));
                break;
            case "CIuseIDTokenForOIDC":
                connectionSettings.setUseIdTokenForOidc(Boolean.parseBoolean(reader.getValue()));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Supplies the holder type that readNode and the holder-based readers cast to; each holder
     * receives this converter and the given id.
     */
    @Override
    protected SettingsHolder createHolder(String id) {
        return new ConnectionSettingsHolder(this, id);
    }

    // Any stored version other than V1005 resets the bundled tools to the default version.
    private void setBundledToolVersion(ConnectionSettings connectionSettings, String bundledToolVersion) {
        // Example: a stored "V1004" fails the check, so the reset flag is set, the settings are
        // marked as needing a save, and both tool versions become ToolVersion.DEFAULT. A stored
        // "V1005" is looked up with getFromValueOrDefault and then copied into the V2 field.
        if (isNotV1005(bundledToolVersion)) {
            connectionSettings.bundledToolVersionReset = true;
            connectionSettings.setNeedsSave(true);
            connectionSettings.setDefaultBundledToolVersion(ToolVersion.DEFAULT);
            connectionSettings.setDefaultBundledToolVersionV2(connectionSettings.getDefaultBundledToolVersion());
            return;
        }
        connectionSettings.setDefaultBundledToolVersion(ToolVersion.getFromValueOrDefault(bundledToolVersion));
        connectionSettings.setDefaultBundledToolVersionV2(connectionSettings.getDefaultBundledToolVersion());
    }

    /**
     * Makes the same check as setBundledToolVersion, but only the V2 version changes; the V1
     * version read earlier is left as it was.
     */
    private void setBundledToolVersionV2(ConnectionSettings connectionSettings, String bundledToolVersion) {
        if (isNotV1005(bundledToolVersion)) {
            connectionSettings.bundledToolVersionReset = true;
            connectionSettings.setNeedsSave(true);
            connectionSettings.setDefaultBundledToolVersionV2(ToolVersion.DEFAULT);
        } else {
            connectionSettings.setDefaultBundledToolVersionV2(ToolVersion.getFromValueOrDefault(bundledToolVersion));
        }
    }

    /**
     * The comparison is exact and case-sensitive, so "v1005" or " V1005" counts as another
     * version. Both callers pass String.valueOf results, which are never null.
     */
    private boolean isNotV1005(String bundledToolVersion) {
        return !bundledToolVersion.equals("V1005");
    }
}
