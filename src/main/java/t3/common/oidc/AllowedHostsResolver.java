/*
 * Builds the list of host patterns that a MongoDB OIDC credential may authenticate against, taken
 * from the seed servers in a connection's settings. getSeedHosts picks the servers by cluster type
 * and lowercases them, and resolveAllowedHosts rejects an empty or blank result. expandHost keeps
 * single-label names and IP addresses as they are and turns every other name into a wildcard over
 * the registrable domain from getRegistrableDomain. Failures are logged with the connection
 * description and raised as IllegalArgumentException.
 */
package t3.common.oidc;

import com.google.common.net.InternetDomainName;
import com.mongodb.MongoCredential;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.pmw.tinylog.Logger;

import app.utils.connman.ClusterType;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;

public class AllowedHostsResolver {

    /**
     * Matches one label with no dots, such as "localhost"; dotted names and IPv4 addresses fall
     * through to the later checks.
     */
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile("^[A-Za-z0-9-]+$");

    public MongoCredential withAllowedHosts(MongoCredential credential, ConnectionSettings connectionSettings) {
        return credential.withMechanismProperty("ALLOWED_HOSTS", resolveAllowedHosts(connectionSettings));
    }

    List<String> resolveAllowedHosts(ConnectionSettings connectionSettings) {
        List<String> seedHosts = getSeedHosts(connectionSettings);
        // A null server entry becomes a null host in toHostName, and isBlank treats null as blank,
        // so one missing entry fails the whole connection.
        if (seedHosts.isEmpty() || seedHosts.stream().anyMatch(StringUtils::isBlank)) {
            Logger.error(connectionSettings.getDescription());
            throw new IllegalArgumentException("Didn't manage to extract server name from the connection.");
        }

        // For an SRV seed list only the wildcard is produced; for other cluster types a seed that
        // is itself a registrable domain is also kept exactly.
        boolean includeExactHost = connectionSettings.getClusterType() != ClusterType.DNS_SEEDLIST;
        // distinct merges seeds that share a domain: "a.example.com" and "b.example.com" both give
        // "*.example.com", which appears once.
        return seedHosts.stream()
            .flatMap(host -> expandHost(host, connectionSettings, includeExactHost).stream())
            .distinct().toList();
    }

    /**
     * Single-label hosts and IP addresses are allowed as they are; other host names are widened to a
     * wildcard over their registrable domain.
     */
    private List<String> expandHost(String host, ConnectionSettings connectionSettings, boolean includeExactHost) {
        if (HOSTNAME_PATTERN.matcher(host).matches()) {
            return List.of(host);
        }
        // IPv4 addresses contain dots and IPv6 addresses contain colons, so neither matched the
        // label pattern; toHostName has already stripped IPv6 brackets.
        if (isIpv4Address(host) || isIpv6Address(host)) {
            return List.of(host);
        }

        String domain = getRegistrableDomain(host);
        if (domain == null) {
            Logger.error(connectionSettings.getDescription());
            throw new IllegalArgumentException("Didn't manage to extract domain name from the connection.");
        }

        String wildcardHost = "*." + domain;
        // Example: "db1.example.com" gives ["*.example.com"]; "example.com" in a replica set gives
        // ["example.com", "*.example.com"].
        return includeExactHost && host.equals(domain) ? List.of(host, wildcardHost) : List.of(wildcardHost);
    }

    public List<String> getSeedHosts(ConnectionSettings connectionSettings) {
        return switch (connectionSettings.getClusterType()) {
            case STANDALONE -> resolveHosts(Collections.singletonList(connectionSettings.getStandaloneServer()));
            case REPLICA_SET -> resolveHosts(connectionSettings.getReplicaSetServers());
            case SHARDED_CLUSTER -> resolveHosts(connectionSettings.getShardedServers());
            case DNS_SEEDLIST -> StringUtils.isBlank(connectionSettings.getSrvHost()) ? List.of() :
                List.of(StringUtils.lowerCase(connectionSettings.getSrvHost(), Locale.ROOT));
        };
    }

    /**
     * Returns null rather than throwing for blank input, input that is not two or more
     * dot-separated labels of letters, digits and hyphens, or names Guava rejects.
     */
    public String getRegistrableDomain(String host) {
        try {
            if (StringUtils.isBlank(host) || !host.matches("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$")) {
                Logger.error("Not valid params: [" + host + "]");
                return null;
            }

            InternetDomainName idn = InternetDomainName.from(host);
            // Under a known public suffix Guava's top private domain is used, so
            // "db.example.co.uk" gives "example.co.uk".
            if (idn.isUnderPublicSuffix()) {
                return idn.topPrivateDomain().toString();
            }

            // Otherwise the last two labels are taken, so "a.b.c" gives "b.c"; the regex above
            // guarantees at least two parts.
            String[] parts = host.split("\\.");
            return parts[parts.length - 2] + "." + parts[parts.length - 1];
        } catch (IllegalArgumentException e) {
            Logger.error(e, "Not a parsable host name: [" + host + "]");
        }

        return null;
    }

    private List<String> resolveHosts(List<ServerEntry> servers) {
        if (servers == null) {
            return List.of();
        }
        return servers.stream().map(this::toHostName).distinct().toList();
    }

    private String toHostName(ServerEntry server) {
        if (server == null) {
            return null;
        }

        // "[::1]" becomes "::1" for the IPv6 check; Locale.ROOT keeps lowercasing independent of
        // the default locale.
        String host = StringUtils.strip(server.getHost(), "[]");
        return StringUtils.lowerCase(host, Locale.ROOT);
    }

    public boolean isIpv6Address(String input) {
        return InetAddressValidator.getInstance().isValidInet6Address(input);
    }

    public boolean isIpv4Address(String input) {
        return InetAddressValidator.getInstance().isValidInet4Address(input);
    }

}
