package app.support.tools;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import app.utils.Marker;

/**
 * The checks of this computer that the support assistant runs: the proxy the program's own
 * connections go through, and the operating system's version as its own command prints it.
 */
@CheckSuite(title = "This computer", summary = "The proxy of the network settings and the operating system's own version report.")
public final class ComputerChecks {

	/**
	 * The checks of the suite. Each is run by the {@link CheckMethod} method of the same name in
	 * camel case: OPERATING_SYSTEM by operatingSystem().
	 */
	public enum Check implements Marker {

		PROXY,

		OPERATING_SYSTEM
	}

	/** How long the version command may run; well inside the per-check time of the tool. */
	private static final Duration COMMAND_TIME = Duration.ofSeconds(5);

	private final CommandRunner runner = new DefaultCommandRunner();
	/**
	 * One environment serves both the System32 path and the PATH search.
	 */
	private final Map<String, String> environment = System.getenv();
	private final OperatingSystem os = OperatingSystem.current();

	@CheckMethod(title = "Proxy", description = "Which proxy the program's own connections go through, from the network settings.")
	CheckResult proxy() {
		String proxy = ProxySettings.describe();
		boolean configured = ProxySettings.isProxyConfigured();
		Map<String, String> facts = new LinkedHashMap<>();
		facts.put("proxy", proxy);
		facts.put("fixed proxy configured", configured ? "yes" : "no");
		Evidence setting = new Evidence(Evidence.Kind.SETTING, "network settings: proxy host and port", proxy, false);
		// Both summaries reuse the described proxy text.
		String summary = configured ? "Connections go through a " + proxy + "." : "No fixed proxy is set; the " + proxy + " decides.";
		// Always OK: the check reports the setting and does not judge it.
		return CheckResult.of(Check.PROXY, CheckStatus.OK, summary, facts, List.of(setting));
	}

	@CheckMethod(title = "Operating system", description = "The operating system's version as its own command prints it, beside what Java reports.")
	CheckResult operatingSystem() {
		Map<String, String> facts = new LinkedHashMap<>();
		for (String property : List.of("os.name", "os.version", "os.arch")) {
			// Missing properties become empty strings, so the joined Java evidence always has
			// three parts.
			facts.put(property, System.getProperty(property, ""));
		}
		Evidence javaApi = new Evidence(Evidence.Kind.JAVA_API, "System.getProperty(os.name, os.version, os.arch)",
				String.join(" ", facts.values()), false);
		Optional<List<String>> command = versionCommand();
		if (command.isEmpty()) {
			// Without a version command, the Java facts are still reported, marked not available
			// rather than failed.
			return CheckResult.of(Check.OPERATING_SYSTEM, CheckStatus.NOT_AVAILABLE,
					"No version command was found on this system.", facts, List.of(javaApi));
		}
		OsCommandResult result = runner.run(command.get(), COMMAND_TIME);
		// Only the first line of the stripped output becomes the summary; the full output stays in
		// the evidence.
		String summary = result.isSuccess() ? result.getOutput().strip().lines().findFirst().orElse("")
				: "The version command did not succeed: " + result.getOutcome() + ".";
		// A non-zero exit, a timeout, an interrupt or a failed start marks the check failed.
		return CheckResult.of(Check.OPERATING_SYSTEM, result.isSuccess() ? CheckStatus.OK : CheckStatus.FAILED,
				summary, facts, List.of(javaApi, Evidence.of(result)));
	}

	/** ver of the Windows command interpreter in System32, else uname -a from the PATH. */
	private Optional<List<String>> versionCommand() {
		if (os == OperatingSystem.WINDOWS) {
			// cmd.exe is taken from System32 rather than searched for on the PATH; ver is a
			// command of cmd itself.
			return Optional.of(List.of(WindowsPaths.system32File(environment, "cmd.exe"), "/c", "ver"));
		}
		Optional<String> uname = new ExecutableFinder(environment, os).find("uname");
		// No uname on the PATH gives an empty result, and the check is then not available.
		return uname.map(path -> List.of(path, "-a"));
	}
}
