package t3.utils.shell;

import com.google.common.base.Strings;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.tools.ShellProcessFactory;
import app.utils.PathOption;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.ReadPreferenceMode;
import app.utils.connman.mongodb.MongoUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.text.Escapers;
import t3.utils.proxy.ProxyType;
import t3.utils.ssh.TunnelException;

/**
 * Runs mongosh, connects it (through an SSH tunnel or proxy if set), authenticates, and reads
 * output line by line up to the prompt.
 */
public class ShellSession extends AbstractShellSession {

    /**
     * Regular expression pattern to match MongoDB shell continuation line prompts.
     * <p>
     * Matches lines that start with 3 or more dots followed by whitespace, which
     * appear when multi-line input is entered in the shell. The continuation prompt
     * is stripped before processing the actual command content.
     * </p>
     * <p>
     * Examples of matches: "... {", "...... query", ".... result"
     * </p>
     */
    private static final Pattern continuationPattern = Pattern.compile("^(\\.{3,}\\s).*");

    /**
     * Callback invoked while waiting for shell output.
     * <p>
     * This consumer is called each time no output line is available yet while
     * reading the shell output. The consumer receives no arguments.
     * </p>
     * <p>
     * Default no-op implementation is provided to avoid null checks in the
     * main processing loop.
     * </p>
     */
    private Consumer onIdle = v -> {
    };

    /**
     * Callback invoked when reading the shell output for a command finishes.
     * <p>
     * The consumer receives no arguments.
     * </p>
     * <p>
     * Default no-op implementation is provided to avoid null checks in the
     * main processing loop.
     * </p>
     */
    private Consumer onFinish = v -> {
    };

    public ShellSession(MongoServerConnection connection, String quotedJs, Runnable readyFunc, ShellProcessFactory shellCallbacks, Supplier progressSupplier) {
        super(connection, quotedJs, readyFunc, shellCallbacks, progressSupplier);
    }



    /**
     * {@inheritDoc}
     *
     * @return the MongoDB shell name ("mongosh")
     */
    @Override
    protected String getShellExecutableName() {
        // The process base class runs this executable name.
        return "mongosh";
    }

    /**
     * {@inheritDoc}
     *
     * @return the resource path ("mega_mongosh_utils.min.js")
     */
    @Override
    protected String getShellUtilsResource() {
            // Script resource loaded by the process base class.
            return "mega_mongosh_utils.min.js";
    }

    /**
     * Initializes the mongosh shell session with standard configuration options.
     * <p>
     * Configures the shell to:
     * - Display deep inspection of objects (Infinity depth, array length and string length)
     * - Disable telemetry collection
     * </p>
     */
    @Override
    protected void loadShellExtensions() {
        // Unlimited inspect depth and lengths keep mongosh from shortening nested documents, long
        // arrays or long strings in the output that is read back.
        runCommandRaw(
                "(function(){\n" +
                        "  util.inspect.defaultOptions.depth = Infinity;\n" +
                        "  util.inspect.defaultOptions.maxArrayLength = Infinity;\n" +
                        "  util.inspect.defaultOptions.maxStringLength = Infinity;\n" +
                        "  config.set('inspectDepth', Infinity);\n" +
                        "})()\n"
        );
        // Sent as a separate command after the inspect settings.
        runCommandRaw(
                "(function(){\n" +
                        "  config.set('enableTelemetry', false);\n" +
                        "})()\n"
        );
    }

    /**
     * Establishes a MongoDB connection through the shell with comprehensive setup.
     * <p>
     * Performs the following steps:
     * 1. Establishes SSH tunnel if configured (using connection settings)
     * 2. Builds and executes the connection command with appropriate options
     * 3. Sets the read preference when connecting to multiple hosts
     * 4. Configures write concern if specified in connection settings
     * 5. Authenticates if authentication is enabled
     * 6. Signals completion to the UI consumer
     * </p>
     * <p>
     * If connection fails, automatically executes 'exit' to terminate the shell.
     * </p>
     *
     * @param connection the connection configuration
     * @param quotedDb   the quoted database name to use for the connection
     * @param hosts      the list of server addresses to connect to
     * @param sink       the output sink for capturing connection results
     * @param progress   the consumer for tracking connection progress
     * @throws TunnelException if SSH tunnel establishment fails
     */
    @Override
    protected void connectShell(MongoServerConnection connection, String quotedDb, List<ServerAddress> hosts, OutputBuilder sink, ProgressMonitor progress) throws TunnelException {
        String taskName = "Connecting shell to \"" + connection.getDisplayName() + "\"";
        progress.beginTask(taskName);
        ConnectionSettings settings = connection.getSettings();
        // Through SSH the shell connects to a local forward for each server; tunnels of an
        // earlier connect are closed first, so only one set is held.
        if (settings.usesSshTunnel()) {
            closeTunnels();
            hosts = openTunnels(settings, hosts);
        }

        // A null or blank database name falls back to "test".
        String db = "test";
        if (!com.google.common.base.Strings.nullToEmpty(quotedDb).trim().isEmpty()) {
            db = quotedDb;
        }

        String executeCommand = buildShellScript(hosts, settings, db);

        // The executeCommand variable is already a String, so toString here gives back the same
        // text.
        ShellCommand executeCommandField = new ShellCommand(executeCommand.toString(), true);
        ShellOutput result = run(executeCommandField);
        String output = result.getText();
        // Success means the output ends with the database name and a newline, which is the echo of
        // getDB(...); any other tail counts as failure.
        boolean success = output.endsWith(db + "\n");
        if (success) {
            // On success the text and status go to accept; on failure the whole result goes to
            // emit.
            sink.appendLine(output, result.getShellStatus());
        } else {
            sink.appendOutput(result);
        }

        progress.endTask(taskName, success, false);

        if (success) {
            // Read preference is only set for multi-host connections, and only when
            // findClusterEndpoint returns a mode.
            if (hosts.size() > 1) {
                MongoUtils.findClusterEndpoint(settings).ifPresent(mode -> {
                    StringBuilder sb = new StringBuilder();
                    sb.append("db.getMongo().setReadPref(\"");
                    sb.append(mode.toUriString());
                    sb.append("\"");
                    // PRIMARY gets no tag sets argument; any other mode has the settings' tag text
                    // appended as a second argument.
                    if (ReadPreferenceMode.PRIMARY != mode) {
                        sb.append(", ");
                        sb.append(readPreferenceTagsScript(settings));
                    }
                    sb.append(")");
                    ShellCommand cf = new ShellCommand(sb.toString(), false);
                    sink.appendOutput(run(cf));
                });
            }

            // hasWriteConcern needs a non-null write concern, so the null check has to come first.
            if (settings.getWriteConcern() != null && hasWriteConcern(settings)) {
                sendWriteConcern(sink, settings);
            }
            // Each branch ends in completeConnection exactly once, either here or inside
            // authenticate.
            if (settings.hasAuthMechanism()) {
                authenticate(sink, progress, settings, db);
            } else {
                initializeShell(sink, progress);
            }
        }
        else {
            // On failure the UI is told the connection is done before exit ends the shell.
            initializeShell(sink, progress);
            runCommandRaw("exit");
        }
    }

    private void authenticate(OutputBuilder outputSink, ProgressMonitor consumer, ConnectionSettings settings, String db) {
        String taskName = "Authenticating shell";
        consumer.beginTask(taskName);
        boolean success;
        // An auth database that differs from the connect database is selected first, then db is
        // selected again after authentication succeeds.
        boolean authDbNeeded = settings.getAuthDb() != null && !settings.getAuthDb().equals(db);
        if (authDbNeeded) {
            switchDatabase(settings.getAuthDb(), false);
            // Authenticate against the auth database
            ShellOutput result = null;
            if (ShellAuthenticator.needsOidcInteraction(settings)) {
                if (ShellAuthenticator.hasCredentials(settings)) {
                    // The legacy path and the settings path both build the auth command through
                    // AuthHelper.
                    result = new ShellAuthenticator(this).authenticateLocked(settings);
                } else {
                    ShellAuthenticator authHelper = new ShellAuthenticator(this);
                    result = authHelper.authenticateWithCallbacks(settings);
                }
            } else {
                result = runCommandRaw(AuthScripts.buildAuthScript(settings));
            }
            success = isOk(result);
            consumer.endTask(taskName, success, false);
            if (success) {
                // The status field from the process base class is used here, not a local result
                // status.
                outputSink.appendOutput(new ShellOutput("authenticated\n", status));
                switchDatabase(db, false);
                initializeShell(outputSink, consumer);
            } else {
                // result.getText() is run through nullToEmpty and stripped before it is put into
                // the failure message.
                String msg = AuthScripts.describeAuthFailure(settings, com.google.common.base.Strings.nullToEmpty(result.getText()).strip());
                outputSink.appendOutput(new ShellOutput(msg, status));
                initializeShell(outputSink, consumer);
                runCommandRaw("exit");
                return;
            }
        } else {
            // Same database, so no switch is needed; the status comes from this result.
            ShellOutput result = runCommandRaw(AuthScripts.buildAuthScript(settings));
            success = isOk(result);
            consumer.endTask(taskName, success, false);
            ShellStatus status = result.getShellStatus();
            if (success) {
                outputSink.appendOutput(new ShellOutput("authenticated\n", status));
                initializeShell(outputSink, consumer);
            } else {
                outputSink.appendOutput(new ShellOutput("authentication failed, please review connection settings.\n", status));
                initializeShell(outputSink, consumer);
                runCommandRaw("exit");
                return;
            }
        }
    }

    /**
     * Legacy-auth settings replace the URI connect command with AuthHelper's script.
     */
    private String buildShellScript(List<ServerAddress> hosts, ConnectionSettings settings, String db) {
        String executeCommand;
        if (ShellAuthenticator.hasCredentials(settings)) {
            executeCommand = ShellAuthenticator.buildUseCommand(db);
        } else {
            executeCommand = buildConnectCommand(hosts, settings, db);
        }
        return executeCommand;
    }

    /**
     * Constructs the MongoDB shell connection command string.
     * <p>
     * Builds a JavaScript command that creates a connection to MongoDB
     * using the provided hosts and database. The command includes:
     * - Connection URI with protocol (mongodb://)
     * - Query string options from connection settings
     * - Database selection (quoted)
     * </p>
     *
     * @param hosts     the list of server addresses to connect to
     * @param settings  the connection settings containing configuration
     * @param quotedDb  the quoted database name for shell use
     * @return the constructed connection command string
     */
    public String buildConnectCommand(List<ServerAddress> hosts, ConnectionSettings settings, String quotedDb) {
        List<PathOption> options = buildUriOptions(settings, hosts.size() > 1);
        StringBuilder connectCommand = new StringBuilder();
        connectCommand.append("db = new Mongo(\"mongodb://");
        connectCommand.append(hosts.stream().map(ServerAddressFormatter::formatServerAddress).collect(Collectors.joining(",")));
        connectCommand.append(buildQueryString(options));
        connectCommand.append("\").getDB(");
        connectCommand.append("\"");
        // The name goes through quoteIdentifier and is wrapped in double quotes for the JavaScript
        // string.
        connectCommand.append(Escapers.JAVASCRIPT.escape(quotedDb));
        connectCommand.append("\"");
        connectCommand.append(")");
        return connectCommand.toString();
    }

    private void sendWriteConcern(OutputBuilder sink, ConnectionSettings settings) {
        StringBuilder builder = new StringBuilder();
        builder.append("db.getMongo().setWriteConcern({");
        // w is always quoted as a string. For w=2, wtimeout=500 and j=true this builds
        // setWriteConcern({w:"2",wtimeout:500,j:true}).
        if (settings.getWriteConcern().getWObject() != null) {
            builder.append("w:");
            builder.append("\"");
            builder.append(settings.getWriteConcern().getWObject());
            builder.append("\"");
            builder.append(",");
        }
        if (settings.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS) != null) {
            builder.append("wtimeout:");
            builder.append(settings.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS));
            // A trailing comma is left when j is absent, e.g. {w:"2",}.
            builder.append(",");
        }
        if (settings.getWriteConcern().getJournal() != null) {
            builder.append("j:");
            builder.append(settings.getWriteConcern().getJournal());
        }
        builder.append("})");
        ShellCommand cf = new ShellCommand(builder.toString(), false);
        sink.appendOutput(run(cf));
    }

    private static boolean hasWriteConcern(ConnectionSettings settings) {
        return settings.getWriteConcern().getWObject() != null
                || settings.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS) != null
                || settings.getWriteConcern().getJournal() != null;
    }

    /**
     * The first option starts "/?", the rest are joined with "&"; only values are URL-encoded in
     * UTF-8, names are not. No options give an empty string.
     */
    public String buildQueryString(List<PathOption> options) {
        StringBuilder queryStringBuf = new StringBuilder();
        for (PathOption option : options) {
            if (queryStringBuf.isEmpty()) {
                queryStringBuf.append("/?");
            } else {
                queryStringBuf.append('&');
            }
            queryStringBuf.append(option.getName());
            queryStringBuf.append('=');
            queryStringBuf.append(
                    URLEncoder.encode(
                            option.getValue(), StandardCharsets.UTF_8));
        }
        return queryStringBuf.toString();
    }

    public List<PathOption> buildUriOptions(ConnectionSettings settings, boolean multipleHosts) {
        List<PathOption> options = new LinkedList<>();
        if (settings.usesSshTunnel()) {
            // With a tunnel the shell is given the local forwards as its servers, and the
            // configured proxy is not used; a single forward is reached directly, not as a
            // member of its replica set.
            if (!multipleHosts) {
                options.add(new PathOption("directConnection", "true"));
            }
        } else {
            // A SOCKS proxy is only used when both host and a non-zero port are set.
            if (settings.getProxyType() == ProxyType.SOCKS && !settings.getProxyHost().isEmpty() && settings.getProxyPort() != 0) {
                options.add(new PathOption("proxyHost", settings.getProxyHost()));
                options.add(new PathOption("proxyPort", "" + settings.getProxyPort()));
            }
        }
        boolean replicaSetNeeded = !Strings.isNullOrEmpty(settings.getReplicaSet());
        // replicaSet is only sent for more than one host.
        if (replicaSetNeeded && multipleHosts) {
            options.add(new PathOption("replicaSet", settings.getReplicaSet()));
        }
        if (settings.usesTls()) {
            options.add(new PathOption("tls", "true"));

            switch (settings.getCertPreference()) {
                case FROM_FILE:
                    options.add(new PathOption("tlsCAFile", settings.getCaFile()));
                    break;
                case FROM_OS:
                    // If extracting the OS certificate fails, the error is logged and the
                    // connection goes on without tlsCAFile.
                    try {
                        String path = settings.extractOsCertificate();
                        Logger.debug("Using certificate extracted from OS store: {0}", path);
                        options.add(new PathOption("tlsCAFile", path));
                    } catch (IOException e) {
                        Logger.error(e, "Failed to extract certificate into temporary file");
                    }
                    break;
                default:
                    break;
            }
            if (settings.allowsInvalidHostnames()) {
                options.add(new PathOption("tlsAllowInvalidHostnames", "true"));
            }
            String keyFile = settings.getKeyFile();
            if (!Strings.isNullOrEmpty(keyFile)) {
                options.add(new PathOption("tlsCertificateKeyFile", keyFile));
                if (settings.hasKeyPassword()) {
                    // The key password is only sent together with a key file.
                    options.add(new PathOption("tlsCertificateKeyFilePassword",
                            settings.getKeyPassword().getPlainText()));
                }
            }
        }
        // Only the cluster connection mode says load balanced (the settings' loadBalanced flag
        // is about retrying, and is on by default).
        if (ClusterConnectionMode.LOAD_BALANCED.equals(settings.getConnectionMode())) {
            options.add(new PathOption("loadBalanced", "true"));
        }
        // retryWrites is only sent when it is off.
        if (!settings.isRetryWrites()) {
            options.add(new PathOption("retryWrites", "false"));
        }
        if (!settings.getAppName().isEmpty()) {
            options.add(new PathOption("appName", settings.getAppName()));
        }
        return options;
    }

    /**
     * Validates whether the shell command executed successfully based on "ok" field.
     * <p>
     * Parses the shell result text to extract the "ok" field from the returned
     * document. A value of 1 indicates success.
     * </p>
     * <p>
     * Returns false if:
     * - The result is null
     * - The text cannot be parsed as a document
     * - The "ok" field is missing
     * - The "ok" field is not a number
     * - The value of "ok" is not 1
     * </p>
     *
     * @param result the shell command result to validate
     * @return true if the result indicates success (ok: 1), false otherwise
     */
    private boolean isOk(ShellOutput result) {
        if (result == null) {
            return false;
        }
        // The text is normalized, then parsed; an ok value of 1.0 also passes, since intValue is
        // compared.
        DocumentAttribute doc = parseState(extractJson(result.getText()));
        if (doc != null && doc.getChild("ok") != null && doc.getChild("ok").getValue() instanceof Number) {
            return ((Number) doc.getChild("ok").getValue()).intValue() == 1;
        }
        return false;
    }

    @Override
    protected String getRedirectPrelude() {
        // Sent by the process base class when the session is set up.
        return "__t3_setRedirectFindQuery();\n";
    }

    public void setOnFinish(Consumer onFinish) {
        this.onFinish = onFinish;
    }

    public void setOnIdle(Consumer onIdle) {
        this.onIdle = onIdle;
    }

    /**
     * Reads and processes output from the MongoDB shell until the specified prompt is found.
     * <p>
     * Continuously reads lines from the shell process until one ends with "> "
     * followed by the prompt text, indicating the shell has completed processing.
     * The method handles:
     * - Shell prompt removal at the start of output lines
     * - Continuation prompt removal (3+ dots followed by whitespace)
     * - Early termination via the terminate supplier
     * - Passing each output line to onNext for immediate display (if onNext is not null)
     * </p>
     * <p>
     * While no output is available the method polls with a short pause.
     * The 'onIdle' consumer is called each time no output is available,
     * and 'onFinish' is called when reading completes or is terminated.
     * </p>
     *
     * @param promptText the text expected after "> " at the end of the final line
     * @param onNext     callback to receive output chunks as they are read (may be null)
     * @param terminate  supplier that returns true if reading should be terminated early (may be null)
     * @return a {@link ShellOutput} containing all captured output and execution duration
     * @throws IllegalStateException if an unexpected boundary sequence is detected
     */
    @Override
    protected ShellOutput readOutput(String promptText, Consumer<String> onNext, BooleanSupplier terminate) {
        // The loop runs until the line ending "> " + promptText arrives, terminate returns true,
        // or running becomes false; the prompt line itself is never added to the result.
        StringBuilder sb = new StringBuilder();
        long start = System.currentTimeMillis();
        String line;
        while (started) {
            try {
                line = null;
                // ready() is checked so the loop never blocks in readLine, and terminate and
                // onIdle keep being checked while the shell is silent.
                if (process.getStdoutReader().ready()) {
                    line = process.getStdoutReader().readLine();
                }
                // terminate is checked after a line is read, so a line read in that pass is
                // dropped.
                if (terminate != null && terminate.getAsBoolean()) {
                    break;
                }
                if (line != null) {
                    if (line.endsWith("> " + promptText)) {
                        break;
                    } else if (line.startsWith(sessionPrefix)) {
                        throw new IllegalStateException("Unexpected boundary: '" + line + "', expected '" + promptText + "'");
                    } else {
                        // Remove prompt
                        line = stripPrompt(line);
                        line = stripContinuation(line);
                        sb.append(line);
                        sb.append("\n");
                        if (onNext != null) {
                            onNext.accept(line + "\n");
                        }
                    }
                } else {
                    // Give the UI a chance to update.
                    onIdle.accept(null);
                    pause(10);
                }
            } catch (IOException e) {
                // On a read error the loop waits 100 ms and goes on; only running, terminate or
                // the prompt end it.
                pause(100);
                Logger.warn(e, "Encountered exception reading shell output.");
            }
        }
        if (onNext != null) {
            // Use a marker to signal end of stream.
            onNext.accept(null);
        }
        onFinish.accept(null);

        // The duration covers the whole wait, idle polling included.
        Duration duration = Duration.ofMillis(System.currentTimeMillis() - start);
        return new ShellOutput(sb.toString(), duration, status);
    }

    private String stripPrompt(String line) {
        // Recognized prompts:
        // * Without replica set: the text before "> " is empty once brackets are stripped
        // * Replica set: <replset> [primary] <db>> <input>
        // * Replica set, direct: <replset> [direct: primary|secondary] <db>> <input>
        int length = promptLength(line);
        // A negative length means the line has no recognised prompt and is kept unchanged.
        if (length > 0) {
            return line.substring(length);
        }
        return line;
    }

    private int promptLength(String line) {
        // Only the first "> " counts, so "> " in the user's input after it does not move the
        // split.
        int index = line.contains("> ") ? line.indexOf("> ") : -1;
        if (index < 0) {
            return -1;
        } else {
            String promptEtc = line.substring(0, index);
            // With a replica set the prompt has to start with its name and end in a token that is
            // empty once brackets are stripped, as the prompt set by the shell utils script puts
            // the database in brackets: "rs0 [primary] [test]".
            if (!StringUtils.isBlank(connection.getSettings().getReplicaSet())) {
                String replicaSet = connection.getSettings().getReplicaSet();
                String[] parts = promptEtc.split(" ");
                boolean likely = parts.length > 0 && replicaSet.equals(parts[0]) && stripBrackets(parts[parts.length - 1]).isEmpty();
                if (likely) {
                    if (parts.length == 3 && "[primary]".equals(parts[1])) {
                        // <replset> [primary] <db>>
                        return promptEtc.length() + 2;
                    } else if (parts.length == 4 && "[direct:".equals(parts[1])) {
                        if ("primary]".equals(parts[2]) || "secondary]".equals(parts[2])) {
                            // <replset> [direct: primary] <db>>
                            return promptEtc.length() + 2;
                        }
                    }
                }
            } else {
                String stripped = stripBrackets(promptEtc);
                if (stripped.isEmpty()) {
                    // The +2 removes the "> " as well; for the line "> x" the prompt part is empty
                    // and the result is "x".
                    return promptEtc.length() + 2;
                }
            }
        }
        // Not a prompt
        return -1;
    }

    /** The text without its [...] groups, trimmed: the prompt "[direct: primary] test" gives "test". */
    static String stripBrackets(String text) {
        return text.replaceAll("\\[[^\\]]*\\]", "").trim();
    }

    private String stripContinuation(String line) {
        // MongoDB shell continuation lines start with "..." (3 or more dots) followed by whitespace
        while (continuationPattern.matcher(line).matches()) {
            // Removes one leading dot run and the whitespace after it per pass, so ".... ... x"
            // becomes "x". If the whitespace is the last character, l stays on it and the line
            // becomes that character, which no longer matches and ends the loop.
            int l = StringUtils.indexOfAnyBut(line, '.');
            if (line.length() > l + 1) {
                l = l + 1;
            }
            line = line.substring(l);
        }
        return line;
    }




}
