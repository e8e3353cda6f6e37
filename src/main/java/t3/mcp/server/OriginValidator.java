/*
 * Accepts a request only when its Host and Origin headers name loopback addresses. Host must
 * appear exactly once and match a loopback name with the server's port, or the bare name when the
 * port is 80. Origin may be absent; if present, it must appear once and be an http or https
 * loopback origin. validate checks Host first and returns the first error found, or empty.
 */
package t3.mcp.server;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OriginValidator {

    private static final int DEFAULT_PORT = 80;
    private static final int MAX_PORT = 65535;

    private static final java.util.List<String> LOCAL_HOSTS = List.of("127.0.0.1", "localhost", "[::1]");

    private static final Pattern ORIGIN_PATTERN = Pattern.compile("(?i)https?://(?:127\\.0\\.0\\.1|localhost|\\[::1\\])(?::(\\d{1,5}))?");

    private final Set<String> allowedHosts;

    OriginValidator(int port) {
        Set<String> hosts = new HashSet<>();
        for (String localHost : LOCAL_HOSTS) {
            hosts.add(localHost + ":" + port);
            if (port == DEFAULT_PORT) {
                hosts.add(localHost);
            }
        }
        this.allowedHosts = Set.copyOf(hosts);
    }

    Optional<ValidationError> validate(java.util.List<String> hostHeaders,
                                       java.util.List<String> originHeaders) {
        Optional<ValidationError> hostError = validateHost(hostHeaders);
        if (hostError.isPresent()) return hostError;
        return validateOrigin(originHeaders);
    }

    private Optional<ValidationError> validateHost(java.util.List<String> hostHeaders) {
        if (hostHeaders.size() != 1) {
            return Optional.of(ValidationError.HOST_MISSING_OR_REPEATED);
        }
        // Lowercased first, so "LOCALHOST:3000" matches "localhost:3000".
        if (allowedHosts.contains(hostHeaders.get(0).toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }
        return Optional.of(ValidationError.HOST_NOT_ALLOWED);
    }

    private Optional<ValidationError> validateOrigin(java.util.List<String> originHeaders) {
        // A request with no Origin header passes this check.
        if (originHeaders.isEmpty()) return Optional.empty();
        if (originHeaders.size() != 1 || !isLocalOrigin(originHeaders.get(0))) {
            return Optional.of(ValidationError.ORIGIN_NOT_ALLOWED);
        }
        return Optional.empty();
    }

    private static boolean isLocalOrigin(String origin) {
        Matcher m = ORIGIN_PATTERN.matcher(origin);
        return m.matches() && (m.group(1) == null || Integer.parseInt(m.group(1)) <= MAX_PORT);
    }
}
