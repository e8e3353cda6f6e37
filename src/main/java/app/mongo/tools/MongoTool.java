package app.mongo.tools;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.PathOption;
import app.utils.PlatformUtils;
import app.utils.ToolExecutable;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.version.ExecutableVersion;
import t3.utils.runtime.ProcessEnvironment;
import t3.utils.runtime.ToolVersionMode;

/**
 * Abstract base class for mongodb tools, parses version of mongodb tool
 * and determines the options the tool supports.
 *
 */
public abstract class MongoTool implements ToolExecutable {
    /**
     * An option is a word after "--" (ended by "=", whitespace, comma or line end) or, second, a
     * word of at least two characters after "/" (ended by ":"), so Windows-style help output also
     * yields names; "/a" is ignored.
     */
    private static final List<Pattern> OPTION_PATTERNS =
            Arrays.asList(
                Pattern.compile("(^|\\s)--(?<option>\\w+)(=|\\s|,|$)"),
                Pattern.compile("(^|\\s)/(?<option>\\w{2,})(:|\\s|,|$)")
            );

    private final String requestedVersion;
    private final Path executablePath;
    private final ExecutableVersion version;

    protected final Map properties;

    private final Set supportedOptions;

    /**
     * Validates the path, loads or reuses the option set, then fixes the version; any failure
     * throws, so a constructed tool always has a non-empty option set and a non-null version.
     */
    protected MongoTool(String executable, String requested) throws MongoToolException {
        try {
            this.executablePath = Paths.get(executable);
        } catch (InvalidPathException e) {
            throw new MongoToolException(executable + " path is invalid: " + e.getMessage(), e);
        }
        if (!Files.exists(this.executablePath)) {
            throw new MongoToolException("File " + executable + " could not be found");
        }
        if (Files.isDirectory(this.executablePath)) {
            throw new MongoToolException(executable + " is a directory, not a file");
        }
        if (!Files.isExecutable(this.executablePath)) {
            throw new MongoToolException("File " + executable + " is not executable");
        }

        this.requestedVersion = requested;

        this.properties = new HashMap<>();

        // Options are cached per executable string, so "--help" runs at most once per path, and
        // different spellings of the same file are probed separately.
        ShellOptionCache cache = ShellOptionCache.getInstance();
        if (!cache.hasExecutable(executable)) {
            cache.putOptions(executable, MongoTool.loadSupportedOptions(executable));
        }

        this.supportedOptions = new ImmutableSet.Builder().addAll(cache.getOptions(executable)).build();
        // An empty set means the help output had no recognisable options, which is taken as a sign
        // the file is not a mongo tool.
        if (this.supportedOptions.isEmpty()) {
            throw new MongoToolException(
                    "The executable '" + executable + "' is invalid (does not support any options)."
            );
        }

        // A null request or the AUTO version string both fall through to running the tool with
        // "--version".
        if (null != requested && !ToolVersionMode.AUTO.getVersionString().equals(requested)) {
            this.version = this.parseVersion(requested);
            if (null == this.version) {
                throw new MongoToolException("Failed to parse version string " + requested);
            }
            Logger.debug("Parsed version string {0} as {1}", requested, this.version);
        } else {
            this.version = this.detectVersion();
            Logger.debug("Read version {0}", this.version);
        }
        // Runs after version is set, so subclasses overriding this may read getVersion().
        if (!isVersionSupported()) {
            throw new MongoToolException(String.format("MongoToolVersion %s of %s is not supported", this.version.format(), executable));
        }
    }

    public String getRequestedVersion() {
        return this.requestedVersion;
    }

    // Tries the primary version format first, then the alternative one.
    protected ExecutableVersion parseVersion(String requested) {
        ExecutableVersion version = ExecutableVersion.parse(requested);
        if (version == null) {
            version = ExecutableVersion.parseAlternative(requested);
        }
        return version;
    }

    @Override
    public boolean supportsOption(String option) {
        return this.supportedOptions.contains(option);
    }

    @Override
    public Set getSupportedOptions() {
        return supportedOptions;
    }

    //the public MongoTool api allowing passing of runtime configuration options
    public final ToolProcess run(ConnectionSettings settings, PathOption... toolArgs) throws IOException {
        // An empty varargs array becomes the shared immutable empty list; start copies it before
        // appending, so the list is never mutated.
        return start(settings, 0 < toolArgs.length ? Arrays.asList(toolArgs) : Collections.emptyList());
    }

    public ToolRunner newTool(ConnectionSettings settings) {
        return new ToolRunner(this, settings);
    }

    @Override
    public Path getExecutablePath() {
        return this.executablePath;
    }

    public ExecutableVersion getVersion() {
        return this.version;
    }

    @Override
    public Object getProperty(String key) {
        return this.properties.get(key);
    }

    @Override
    public Object setProperty(String key, Object value) {
        return this.properties.put(key, value);
    }

    @Override
    public Set getPropertyNames() {
        return this.properties.keySet();
    }

    /**
     * Creates a {@link PathOption} instance with the given key and value. Verifies whether the key is a valid argument
     * for the represented tool.
     *
     * @param key the key argument
     * @param value the corresponding value
     * @return a new {@link PathOption}
     */
    public PathOption createArg(String key, String value) {
        PathOption argument = new PathOption(key, value);
        // The argument is built first so the exception can report the rejected key and value.
        if (!supportsOption(key)) {
            throw new UnsupportedOptionException(argument, this.executablePath);
        }
        return argument;
    }

    public PathOption argFor(OptionName arg, String value) {
        return this.createArg(arg.getFlag(), value);
    }

    public PathOption flagFor(OptionName arg) {
        return this.argFor(arg, null);
    }

    public PathOption createOption(OptionName option, String value) {
        return argFor(option, value);
    }

    public PathOption createFlag(OptionName option) {
        return flagFor(option);
    }

    PathOption validateArg(PathOption arg) {
        return this.createArg(arg.getKey(), arg.getValue());
    }

    /**
     * Starts tool, using the supplied args and underlying executable
     *
     * @param settings the connection settings
     * @param args the arguments added after the default tool options. May be empty
     * @param toolBinary argument placed directly after the executable
     * @return the tool process
     * @throws MongoToolException if the process cannot be started
     */
    public ToolProcess runWith(ConnectionSettings settings, List args, String toolBinary)
            throws MongoToolException {
        // Base arguments come first so caller-supplied args follow the defaults.
        List deviceArgs = new ArrayList<>(baseArgs(settings));
        deviceArgs.addAll(args);

        // executable followed by the extra argument
        List pathBuilders = new ArrayList<>();
        pathBuilders.add(executablePath.toString());
        pathBuilders.add(toolBinary);

        // Start process.
        ProcessBuilder builder = buildProcess(pathBuilders, deviceArgs);
        return new ToolProcess(this, builder);

    }

    ToolProcess start(ConnectionSettings settings, List args)
            throws MongoToolException {
        List deviceArgs = new ArrayList<>(baseArgs(settings));
        deviceArgs.addAll(args);
        ProcessBuilder builder = buildCommand(deviceArgs);
        String sessionToken = settings.getSessionToken();
        AuthMechanism authMechanism = settings.getAuthMechanism();
        // for AWS authentication the session token is passed through the process environment
        if (AuthMechanism.MONGODB_AWS.equals(authMechanism) && !Strings.isNullOrEmpty(sessionToken)) {
            Map environment = builder.environment();
            environment.put("AWS_SESSION_TOKEN", sessionToken);
        }
        return new ToolProcess(this, builder);
    }

    protected boolean isVersionSupported() throws MongoToolException {
        return true;
    }

    protected ProcessBuilder buildCommand(List deviceArgs) {
        return buildProcessWithPath(new ArrayList<>(), deviceArgs);
    }

    /**
     * Appends the executable after any prefix already in pathBuilders, e.g. a wrapper command.
     */
    protected final ProcessBuilder buildProcessWithPath(List pathBuilders, List deviceArgs) {
        pathBuilders.add(executablePath.toString());
        return buildProcess(pathBuilders, deviceArgs);
    }

    protected final ProcessBuilder buildProcess(List pathBuilders, List deviceArgs) {
        List monitorInfo = convertArgs(deviceArgs);
        if(PlatformUtils.isWindows()) {
            // on Windows, escape embedded double quotes and wrap each argument in double quotes
            monitorInfo = ((List<String>) monitorInfo).stream()
                    .map(arg -> arg.replaceAll("((\\\\)*)[\"]", "$1$1\\\\\""))
                    .map(arg -> "\"" + arg + "\"")
                    .collect(Collectors.toList());
        }
        pathBuilders.addAll(monitorInfo);
        // The copy freezes the command, so later changes to pathBuilders do not affect the
        // builder.
        ProcessBuilder processBuilder = new ProcessBuilder(ImmutableList.copyOf(pathBuilders));

        // the tools read the home directory from the HOME environment variable
        Map environment = processBuilder.environment();
        environment.put("HOME", Paths.get(System.getProperty("user.home", AppPaths.DEFAULT_USER_HOME)).toAbsolutePath().toString());

        applyLibraryPath(processBuilder);

        // Stderr is merged into stdout, so callers read one stream for both.
        return processBuilder.redirectErrorStream(true);
    }

    protected abstract List baseArgs(ConnectionSettings settings);

    /**
     * Converts the given arguments into the command line arguments of the tool.
     * @param deviceArgs a list of arguments to convert
     */
    abstract protected List convertArgs(List deviceArgs);


    /*
     * Starts a process to detect tool version from "--version" output.
     * Looks line by line for "version" output from the running
     * process, then stops.
     */
    public ExecutableVersion detectVersion() {
        // The process is killed as soon as a line parses; it is not waited on otherwise.
        try {
            PathOption versionOption = new PathOption(OptionName.VERSION.getFlag(), null);

            ToolProcess process = new ToolProcess(
                    this,
                    buildCommand(
                            Collections.singletonList(versionOption)
                    )
            );
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    ExecutableVersion version = this.parseVersion(line);
                    if (null != version) {
                        process.destroyForcibly();
                        return version;
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e, "Unable to find version");
        }
        // Reached on IO failure or when output ends without a parseable line; never returns null.
        throw new MongoToolException("could not detect software version of " + executablePath);
    }

    /**
     * Attempt to find supported options of the executable at the given path.
     *
     * @param executable path to the mongo shell
     * @return for a valid mongoshell executable, a HashSet of {@link java.lang.String} corresponding to option names
     *         prefixed by '--'
     * @throws MongoToolException for errors that occur when running the executable's help
     */
    private static Set loadSupportedOptions(String executable)
            throws MongoToolException {
        List lines = MongoTool.runHelpCommand(executable);
        final int MAX_RETRIES = 5;
        int retryCount = 1;
        // Empty output is retried up to 5 more times, 100 ms apart, for at most six runs; an
        // interrupt stops only the current sleep and the loop continues with the flag set.
        while (lines.isEmpty() && retryCount <= MAX_RETRIES) {
            try {
                Logger.error("MongoDB Shell help command returned no output. Retrying (" + retryCount + "/" + MAX_RETRIES + ") ...");
                Thread.sleep(100);
                lines = MongoTool.runHelpCommand(executable);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            retryCount++;
        }
        // If every attempt stayed empty this yields an empty set, which the constructor rejects.
        return MongoTool.parseOptions(lines);
    }

    /**
     * Execute mongodb process with help option.
     * @param executable the path to an executable mongodb tool/mongo shell process
     * @return the output of the mongodb process's help
     */
    private static List runHelpCommand(String executable) {
        int exitValue = 0;
        Process process;
        List cmdOutput = new ArrayList<>();
        boolean exited;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(executable, "--help");
            processBuilder.redirectErrorStream(true);
            applyLibraryPath(processBuilder);
            process = processBuilder.start();
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Reading stops after 10 seconds, but only when a new line arrives; a silent process
            // blocks readLine.
            long stopTime = System.currentTimeMillis() + 10_000L;  /* 10 seconds */
            while ((line = reader.readLine()) != null && (System.currentTimeMillis() < stopTime)) {
                cmdOutput.add(line);
            }
            // A further wait of up to 10 seconds; exitValue stays 0 if the process has not exited.
            exited = process.waitFor(10_000L, TimeUnit.MILLISECONDS);
            if (exited) {
                exitValue = process.exitValue();
            }
            try {
                process.destroy();
            } catch (Exception e) {
                Logger.warn(e);
            }
        } catch (Exception e) {
            Logger.warn(e,
                    "Encountered exception whilst attempting to determine supported options of shell executable '" +
                    executable + "'.");
            throw new MongoToolException(e);
        }
        if (!exited) {
            throw new MongoToolException("The executable '" + executable + "' took too long to finish");
        }

        // A non-zero exit reports the whole help output as the error message.
        if (0 != exitValue) {
            throw new MongoToolException(StringUtils.join(cmdOutput, '\n'));
        }
        return cmdOutput;
    }

    private static void applyLibraryPath(ProcessBuilder processBuilder) {
        // Set only when a library path is available; otherwise the variable is inherited
        // unchanged.
        ProcessEnvironment.getDyldLibraryPath()
                .ifPresent(p -> processBuilder.environment().put("DYLD_LIBRARY_PATH", p));
    }

    /**
     * @param lines The output lines of a 'mongoshell --help' command execution.
     * @return The Set of mongo shell options supported by the mongoshell.
     */
    public static Set parseOptions(List lines) {
        HashSet options = new HashSet<>();
        for (String line : (List<String>) lines) {
            extractOption(line)
                    .ifPresent(option -> options.add("--" + option));
        }
        return options;
    }

    /**
     * Parse the given line to find the underlying option.
     * @param line The given line to parse.
     * @return The Optional which only contains value, iff option was found in the line.
     */
    public static Optional extractOption(String line) {
        if (Strings.isNullOrEmpty(line)) {
            return Optional.empty();
        }

        // The "--" pattern wins over "/" when a line matches both.
        return OPTION_PATTERNS.stream()
            .map(pattern -> pattern.matcher(line))
            .filter(Matcher::find)
            .map(matcher -> matcher.group("option"))
            .findFirst();
    }

    public boolean matchesVersion(int major, int minor, int delta) {
        // Version is never null after construction, so this cannot throw for a constructed tool.
        return this.version.matches(major, minor, delta);
    }
}
