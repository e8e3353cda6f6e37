package t3.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.mongo.tools.MongoTool;
import app.mongo.tools.MongoToolException;
import app.mongo.tools.ToolProcess;
import app.utils.PathOption;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.version.ExecutableVersion;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.shell.ShellBinary;

/**
 * The MongoDB shell executable (mongosh) as a tool: starts it without a connection for a session
 * that connects itself, or with a connection string, in both cases quiet (no banner and no update
 * check).
 */
public class ShellProcessFactory extends MongoTool {

	public ShellProcessFactory(String executable) throws MongoToolException {
		super(executable, null);
	}

	/** The shell a connection uses: its own when one is set, else the one of the settings (the bundled one by default). */
	public static ShellProcessFactory forSettings(ConnectionSettings settings) throws MongoToolException {
		// A null settings, or one without its own shell, falls back to the shell of the program's
		// settings.
		ShellBinary shell = settings == null ? null : settings.getMongoShell();
		if (shell == null) {
			shell = AiSettingsChecker.getInstance().getShellBinary();
		}
		return new ShellProcessFactory(shell.getPath());
	}

	/** The version of the shell executable. */
	public ExecutableVersion getShellVersion() {
		return getVersion();
	}

	/** Starts the shell without a connection. */
	public ToolProcess startProcess(ConnectionSettings settings) throws IOException {
		// With --nodb the shell starts unconnected, so the session it runs connects itself.
		return run(settings, new PathOption("--nodb", null));
	}

	/** Starts the shell connected to the given connection string, with further arguments after the defaults. */
	public ToolProcess startProcessWithUri(ConnectionSettings settings, List args, String uri) throws IOException {
		return runWith(settings, args, uri);
	}

	@Override
	protected List baseArgs(ConnectionSettings settings) {
		List<PathOption> args = new ArrayList<>();
		// --quiet is the only base option, and every start gets it ahead of the caller's
		// arguments.
		args.add(new PathOption("--quiet", null));
		return args;
	}

	/** The shell's own executable followed by the options. */
	@Override
	protected ProcessBuilder buildCommand(List deviceArgs) {
		// The command has no leading arguments of its own, only the executable and the converted
		// options.
		return buildProcessWithPath(new ArrayList<>(), deviceArgs);
	}

	/** Each option as "--name=value", or "--name" alone for a switch. */
	@Override
	protected List convertArgs(List deviceArgs) {
		List<String> out = new ArrayList<>();
		// The list is cast unchecked, so anything other than a PathOption in it throws
		// ClassCastException.
		for (PathOption option : (List<PathOption>) deviceArgs) {
			// An option "--port" with value "27018" becomes "--port=27018"; "--quiet" without a
			// value stays "--quiet".
			out.add(option.hasValue() ? option.getName() + "=" + option.getValue() : option.getName());
		}
		return out;
	}
}
