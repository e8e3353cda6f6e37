// Stand-in for the MongoDB database tools (mongodump, mongorestore), which no package registry
// serves: the parsed command line of the stand-in tools.
package stubs.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options given as "--name=value", "--name value" or "--name", plus positional arguments.
 */
final class ToolArgs {

    final Map<String, List<String>> options = new LinkedHashMap<>();
    final List<String> positional = new ArrayList<>();

    /** Options that never take a value. */
    private static final List<String> SWITCHES = List.of("help", "version", "gzip", "oplog", "drop", "ssl", "tls",
            "sslAllowInvalidCertificates", "sslAllowInvalidHostnames", "tlsAllowInvalidCertificates",
            "tlsAllowInvalidHostnames", "tlsInsecure", "dumpDbUsersAndRoles", "archive", "quiet", "verbose");

    static ToolArgs parse(String[] args) {
        ToolArgs parsed = new ToolArgs();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--")) {
                String name = arg.substring(2);
                String value = null;
                int eq = name.indexOf('=');
                if (eq >= 0) {
                    value = name.substring(eq + 1);
                    name = name.substring(0, eq);
                } else if (!SWITCHES.contains(name) && i + 1 < args.length && !args[i + 1].startsWith("--")) {
                    value = args[++i];
                }
                parsed.options.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            } else {
                // Short flags such as -d, -c or -h end up here as positional arguments, unlike the
                // real tools, which accept them.
                parsed.positional.add(arg);
            }
        }
        return parsed;
    }

    boolean has(String name) {
        return options.containsKey(name);
    }

    String get(String name) {
        List<String> values = options.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    List<String> all(String name) {
        return options.getOrDefault(name, List.of());
    }
}
