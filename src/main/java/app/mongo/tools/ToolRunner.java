package app.mongo.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import app.utils.PathOption;
import app.utils.connman.ConnectionSettings;

/**
 * Runs a tool against a connection: adds the host options (through SSH tunnels when the
 * connection uses them) to the given options, and closes the tunnels when the process ends.
 */
public class ToolRunner {

    private final MongoTool tool;
    private final ConnectionSettings settings;

    ToolRunner(MongoTool tool, ConnectionSettings settings) {
        this.tool = tool;
        this.settings = settings;
    }

    public ToolProcess start(PathOption... options) throws ArgsException {
        return start(Arrays.asList(options));
    }

    public ToolProcess start(List<PathOption> options) throws ArgsException {
        // The Runnable closes the tunnels the host options were built on. It runs either here,
        // when the start fails, or when the process exits.
        Pair<Runnable, List<PathOption>> hosts = MongoArgs.buildHostArgs(tool, settings, false);
        // Host options come first, then the caller's options.
        List<PathOption> args = new ArrayList<>(hosts.getSecond());
        args.addAll(options);
        ToolProcess process;
        try {
            process = tool.start(settings, args);
        } catch (RuntimeException e) {
            // Closes the tunnels before rethrowing, so a failed start leaves none open.
            hosts.getFirst().run();
            throw e;
        }
        process.onExit(hosts.getFirst());
        return process;
    }
}
