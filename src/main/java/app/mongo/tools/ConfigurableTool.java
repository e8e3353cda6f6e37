package app.mongo.tools;

import java.util.ArrayList;
import java.util.List;

import app.utils.PathOption;
import app.utils.connman.ConnectionSettings;

/**
 * A database tool that takes the connection as separate options (host, credentials, TLS), not as a
 * connection string.
 */
public abstract class ConfigurableTool extends MongoTool {

    protected ConfigurableTool(String executable, String requested) throws MongoToolException {
        super(executable, requested);
    }

    public boolean usesConnectionString() {
        return false;
    }

    /** Whether the tool knows the "--tls..." options (database tools 100 and later). */
    public boolean supportsTlsOptions() {
        // Decided from whether this tool accepts the --tls flag.
        return supportsOption(OptionName.TLS.getFlag());
    }

    /** Credentials and TLS options; the host options are added by {@link ToolRunner}. */
    @Override
    protected List baseArgs(ConnectionSettings settings) {
        List<PathOption> args = new ArrayList<>();
        // Authentication options first, then the TLS or SSL options.
        args.addAll(MongoArgs.buildAuthArgs(this, settings));
        args.addAll(MongoArgs.buildTlsOrSslArgs(this, settings));
        return args;
    }

    /** The tool's own executable followed by the options. */
    @Override
    protected ProcessBuilder buildCommand(List deviceArgs) {
        // No arguments before the options.
        return buildProcessWithPath(new ArrayList<>(), deviceArgs);
    }

    /** Each option as "--name=value", or "--name" alone for a switch. */
    @Override
    protected List convertArgs(List deviceArgs) {
        List<String> out = new ArrayList<>();
        // Every element must be a PathOption; the raw list is cast.
        for (PathOption option : (List<PathOption>) deviceArgs) {
            // Example: name --db with value shop gives "--db=shop"; a switch such as --gzip stays
            // as is.
            out.add(option.hasValue() ? option.getName() + "=" + option.getValue() : option.getName());
        }
        return out;
    }
}
