/*
 * Runs an external MongoDB shell process for one session and exchanges text commands with it over
 * stdin and stdout. start picks the server addresses, may write a decrypted client key to a
 * temporary file, and launches the process. It then runs the rc file, the shell utility script,
 * the extensions and the subclass connection step, and gathers their output into the start result.
 * Each command is written followed by a quoted unique id, and the subclass readOutput reads until
 * that id comes back; commandLock keeps each write/read pair whole. When redirection is enabled, a
 * __t3_getState call refreshes status, help entries and the query redirect, and the current host
 * and user are checked against the start result.
 */
package t3.utils.shell;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.Resources;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.tools.ShellProcessFactory;
import app.mongo.tools.ToolProcess;
import app.utils.ElementCallback;
import app.utils.HelpEntry;
import app.utils.InvalidCollationStrengthException;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.connman.AuthMechanism;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.ReadPreferenceMode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import org.eclipse.jface.dialogs.MessageDialog;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.ssh.TunnelException;
import t3.utils.ssl.PemFiles;
import t3.utils.conversion.ConversionException;

abstract public class AbstractShellSession {
    /**
     * Pause between writing a command and writing its end marker in writeCommand.
     */
    protected static final long DEFAULT_PAUSE_MS = 10L;
    /**
     * Static, so every session in this JVM shares one random prefix for its command ids.
     */
    protected static final String sessionPrefix = "3T@" + UUID.randomUUID();
    /**
     * Gives each session a distinct id, which is passed into every ShellStatus it builds.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int id;
    private final ProjectionParser parser;

    protected final MongoServerConnection connection;
    protected final String sessionName;
    protected final Runnable onClose;
    protected final ShellProcessFactory shellFactory;
    /**
     * When it yields a ServerEntry, the shell targets only that server instead of all servers of
     * the connection.
     */
    protected final Supplier serverSupplier;

    /**
     * Set by start; every command write and read goes through it, so commands need a started
     * process.
     */
    protected ToolProcess process;

    /**
     * Filled by openTunnels and set to null again by closeTunnels.
     */
    protected List<ShellTunnel> tunnels;
    /**
     * Null until start finishes; execute checks it before comparing the current host and user with
     * the start status.
     */
    protected ShellOutput startResult;
    /**
     * Set only once the shell utility script has been sent; gates both the redirect settings and
     * the state refresh after each command.
     */
    protected boolean redirectEnabled;
    protected ShellStatus status;
    /**
     * Volatile so a change made by one thread is seen by others.
     */
    protected volatile boolean started;

    protected boolean queriesRedirected = false;

    /**
     * Guards status and environment, which are replaced whole, never mutated.
     */
    private final Object statusLock = new Object();
    /**
     * Serializes command write/read pairs on the shell and writes to redirectMessage.
     */
    private final Object commandLock = new Object();
    /**
     * While set, execute answers "Busy" instead of running another command.
     */
    private boolean busy;
    /**
     * Set by initializeShell; executeInternal refreshes shell state only after this.
     */
    private boolean initializing;
    /**
     * Blank or null means query redirection is available; otherwise it holds the reason it is not.
     */
    private String redirectMessage;
    private Map environment;
    /**
     * While set, updateRedirectState clears the message whatever host or user check says.
     */
    private boolean redirectSuspended = false;

    /**
     * Name parts for the temporary decrypted key file made by createTempKeyFile.
     */
    public static final String TEMP_FILE_PREFIX = "s3t-";
    public static final String TEMP_FILE_SUFFIX = ".key";

    /**
     * status stays null until the first state refresh, and environment starts as an empty map.
     */
    protected AbstractShellSession(MongoServerConnection connection, String sessionName, Runnable onClose, ShellProcessFactory shellFactory, Supplier serverSupplier) {
        this.id = instanceCounter.getAndIncrement();
        this.connection = connection;
        this.sessionName = sessionName;
        this.onClose = onClose;
        this.shellFactory = shellFactory;
        this.serverSupplier = serverSupplier;

        this.startResult = null;
        this.environment = new HashMap();
        this.parser = new ProjectionParser();
    }

    public ShellStatus getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }

    public MongoServerConnection getConnection() {
        return connection;
    }

    public t3.utils.connman.version.ExecutableVersion getServerInfo() {
        return shellFactory.getShellVersion();
    }

    public boolean isQueriesRedirected() {
        return queriesRedirected;
    }

    public Optional getTunnelAddresses() {
        if (tunnels == null || tunnels.isEmpty()) return Optional.empty();

        return Optional.of(tunnels.stream() .collect(Collectors.toMap(
                (tunnel) -> String.format("%s:%s", tunnel.getLocalHost(), tunnel.getLocalPort()),
                (tunnel) -> String.format("%s:%s", tunnel.getRemoteHost(), tunnel.getRemotePort())
        )));
    }

    /**
     * Opens an SSH forward for each server, closing them again when one fails, and gives the
     * servers as the shell reaches them: the local ends of the forwards.
     */
    protected List<ServerAddress> openTunnels(ConnectionSettings settings, List<ServerAddress> servers) throws TunnelException {
        List<ShellTunnel> opened = new ArrayList<>();
        // Assigned before the loop so that closeTunnels in the catch closes the forwards already
        // opened.
        tunnels = opened;
        for (ServerAddress server : servers) {
            try {
                opened.add(ShellTunnel.open(settings, server.getHost(), server.getPort()));
            } catch (TunnelException e) {
                closeTunnels();
                throw new TunnelException("SSH tunnel could not be created to " + server + ": " + e.getMessage(), e);
            }
        }
        // The returned list keeps the order of the servers passed in.
        return opened.stream().map(t -> new ServerAddress(t.getLocalHost(), t.getLocalPort())).collect(Collectors.toList());
    }

    /** The read preference tag sets of the connection as a shell array, e.g. [ { "dc" : "east" } ]. */
    protected static String readPreferenceTagsScript(ConnectionSettings settings) {
        List<String> sets = new ArrayList<>();
        // Entries that are not TagSets are skipped; with no tag sets the result is "[]".
        for (Object value : settings.getReadPreferenceTagSets()) {
            if (value instanceof com.mongodb.TagSet tagSet) {
                Document tags = new Document();
                tagSet.forEach(tag -> tags.append(tag.getName(), tag.getValue()));
                sets.add(tags.toJson());
            }
        }
        return "[" + String.join(", ", sets) + "]";
    }

    public boolean isStarted() {
        return started;
    }

    public ShellOutput getStartResult() {
        return startResult;
    }

    private ShellOutput runCommand(String cmd, boolean fetchStatus) {
        return run(new ShellCommand(cmd, fetchStatus, false));
    }

    protected ShellOutput run(ShellCommand command) {
        // No line callback, no cancellation and no error callback, so a failure only shows as the
        // fallback output text.
        return execute(command,null, null, null);
    }

    private String buildUseDatabaseCommand(String db) {
        // The name is escaped so it stays inside one JavaScript string literal.
        return String.format("db = db.getSiblingDB(\"%s\")",  t3.utils.text.Escapers.JAVASCRIPT.escape(db));
    }

    public ShellOutput switchDatabase(String db, boolean fetchStatus) {
        return runCommand(buildUseDatabaseCommand(db), fetchStatus);
    }

    public boolean isRedirectAvailable() {
        // True when the message is null, empty or whitespace only.
        return StringUtils.isBlank(this.redirectMessage);
    }

    public Map getEnvironment() {
        synchronized (statusLock) {
            // Returns the current map itself; loadEnvironment swaps in a new map rather than
            // changing this one.
            return environment;
        }
    }


    private String newCommandId() {
        // Ids look like prefix@uuid, so each command gets a marker no other command shares.
        return sessionPrefix + "@" + UUID.randomUUID().toString();
    }

    private String quoteJs(String text) {
        // escapeEcmaScript escapes quotes and backslashes, so the id is one valid string literal
        // that the shell echoes back.
        return "\"" + StringEscapeUtils.escapeEcmaScript(text) + "\"";
    }

    // Writes the command followed by its quoted id, which marks the end of the command's output
    private String writeCommand(String commandId, String command) {
        PrintWriter writer = process.getStdinWriter();
        writer.println(command);
        writer.flush();

        try {
            // Interruption restores the interrupt flag and the marker is still written, so
            // readOutput can still find the end.
            Thread.sleep(DEFAULT_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // The shell evaluates this literal and prints the id, marking where the command's output
        // ends.
        writer.println(quoteJs(commandId));
        writer.flush();

        return commandId;
    }

    /**
     * Subclasses read process output until the given command id appears, pass lines to
     * lineCallback and may stop when cancelled reports true.
     */
    abstract protected ShellOutput readOutput(String command, Consumer<String> lineCallback, BooleanSupplier cancelled);

    protected String getRedirectPrelude() {
        return "__t3_redirect_queries = true;\n";
    }

    /**
     * Sends the redirect flag and the current not-available message to the shell before a command;
     * with redirect false nothing at all is sent.
     */
    private void sendRedirectSettings(boolean redirect, Consumer lineCallback, BooleanSupplier cancelled) {
        // Serialize access to the shell
        synchronized (commandLock) {
            StringBuilder redirectJs = new StringBuilder();

            if(redirect) {
                redirectJs.append(getRedirectPrelude());

                // A null message becomes an empty string in the script.
                String message = StringUtils.trimToEmpty(this.redirectMessage);
                redirectJs.append("__t3_query_redirect_not_available_message = \"")
                        .append(StringEscapeUtils.escapeEcmaScript(message)).append("\";").append('\n');
            }

            if(redirectJs.length() <= 0)
                return;

            String commandId = writeCommand(newCommandId(), redirectJs.toString());
            // The output is read and thrown away so its marker is consumed before the next command
            // is written.
            readOutput(commandId, lineCallback, cancelled);
        }
    }

    /**
     * Each key is a class name whose value is a list of [term, signature, description] arrays,
     * e.g. "DB": [["find", "find(q)"]] gives one HelpEntry with an empty description; other shapes
     * fail the casts with ClassCastException.
     */
    private void loadEnvironment(Document environment) {
        if(environment == null)
            return;

        Map newEnvironment = new HashMap();

        Iterator entryIterator = environment.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry classObject = (Map.Entry)entryIterator.next();
            List classMethods = (List)classObject.getValue();
            List methodObjects = new ArrayList();
            Iterator methodIterator = classMethods.iterator();

            while(methodIterator.hasNext()) {
                List methodArray = (List)methodIterator.next();
                String term = (String)methodArray.get(0);
                String methodSignature = (String)methodArray.get(1);
                String description = "";
                if(methodArray.size() > 2) {
                    description = (String)methodArray.get(2);
                }

                methodObjects.add(new HelpEntry(term, methodSignature, description));
            }

            newEnvironment.put((String)classObject.getKey(), methodObjects);
        }

        // The whole map is swapped under statusLock, so getEnvironment sees either the old map or
        // the new one.
        synchronized (statusLock) {
            this.environment = newEnvironment;
        }
    }

    /**
     * A parse failure is logged and null is returned, which updateShellState treats as no state.
     */
    protected DocumentAttribute parseState(String state) {
        DocumentAttribute document = null;

        try {
            document = parser.parse(state, false);
        } catch (ConversionException e) {
            Logger.error(e, "Unable to parse '" + state + "'.");
        }

        return document;
    }

    /**
     * Calls __t3_getState with the three flags, e.g. "__t3_getState(true, false, true)", and
     * applies the sections asked for; returns null when cancelled or when no JSON could be parsed,
     * leaving status and environment as they were.
     */
    private QueryRedirect updateShellState(boolean status, boolean environment, boolean redirect, Consumer lineCallback, BooleanSupplier cancelled) throws InvalidValueException, InvalidCollationStrengthException {
        long begin = System.currentTimeMillis();
        StringBuilder js = new StringBuilder();
        js.append("__t3_getState(");
        js.append(status);
        js.append(", ");
        js.append(environment);
        js.append(", ");
        js.append(redirect);
        js.append(")");
        js.append('\n');

        ShellOutput output = null;

        synchronized (commandLock) {
            String commandId = writeCommand(newCommandId(), js.toString());
            output = readOutput(commandId, lineCallback, cancelled);
        }

        if(cancelled != null && cancelled.getAsBoolean()) {
            return null;
        }
        // Only the text between the first '{' and the last '}' is parsed, so lines printed around
        // the JSON are ignored.
        DocumentAttribute stateDocument = parseState(extractJson(output.getText()));
        if (stateDocument == null) return null;

        QueryRedirect redirectCommand = null;

        DocumentNode mongoObject;
        if (status) {
            mongoObject = stateDocument.getChild("status");
            synchronized (statusLock) {
                // Each field is cast directly, so the shell must report these names with exactly
                // these types.
                this.status = new ShellStatus(this.id,
                        (Boolean) mongoObject.getChild("statusOk").getValue(),
                        (String) mongoObject.getChild("host").getValue(),
                        (String) mongoObject.getChild("db").getValue(),
                        (String) mongoObject.getChild("users").getValue(),
                        (String) mongoObject.getChild("prompt").getValue(),
                        ReadPreferenceMode.fromString( (String) mongoObject.getChild("readPrefMode").getValue()),
                        (String) mongoObject.getChild("readPrefTagSets").getValue());
            }
        }

        if(environment) {
            mongoObject = stateDocument.getChild("environment");
            // Sections that are not objects are ignored, leaving the previous environment in
            // place.
            if(mongoObject instanceof MessageNode) {
                loadEnvironment(JsonDocumentReader.toDocument((MessageNode)mongoObject));
            }
        }

        if(redirect) {
            mongoObject = stateDocument.getChild("redirect");
            if(mongoObject instanceof MessageNode) {
                // A redirect that is not an object leaves the result null.
                redirectCommand = QueryRedirect.fromDocument(JsonDocumentReader.toDocument((MessageNode)mongoObject));
            }
        }

        long end = System.currentTimeMillis();
        Logger.info("Update of shell state took " + (end - begin) + "ms");

        return redirectCommand;
    }

    /**
     * Keeps the text from the first '{' through the last '}', e.g. "x {\"a\":1} y" gives {"a":1};
     * text with no braces gives null.
     */
    protected String extractJson(String output) {
        if (output == null) {
            return null;
        }

        String result;
        int start = output.indexOf("{");
        int end = output.lastIndexOf("}");

        if (start >= 0 && end > 0 && end < output.length()) {
            result = output.substring(start, end + 1);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * The path is inserted unescaped, so callers escape it first, as loadRcFile does.
     */
    protected String rcFileCommand(String scriptPath) {
        return String.format("if(load(\"%s\")) {print(\"Loaded rc file: '%s'\")} else {print(\"Failed to load rc file: '%s'\")}\n",
                scriptPath,
                scriptPath,
                scriptPath);
    }

    /**
     * Runs one command under commandLock: optional redirect settings, the command with its marker,
     * then an optional state refresh. Waits for the reader before returning.
     */
    private ShellOutput executeInternal(ShellCommand command, Consumer lineCallback, BooleanSupplier cancelled) throws InvalidValueException, InvalidCollationStrengthException {
        Logger.debug("Executing '" + command + "'");
        long start = System.currentTimeMillis();

       // Output of the internal redirect and state commands is discarded.
       Consumer processUpdateCallback = (output) -> {
       };

        synchronized (commandLock) {
            boolean redirectQueries = command.isRedirectQueries();
            if(this.redirectEnabled) {
                sendRedirectSettings(redirectQueries, processUpdateCallback, cancelled);
            }

            String commandId = newCommandId();

            // The reader is submitted before the command is written, so reading has already begun
            // when the shell starts printing.
            Future resultFuture = process.getOutputExecutor().submit(() -> readOutput(commandId, lineCallback, cancelled));

            writeCommand(commandId, command.getCommand());

            // Wait for the command to complete and grab the result
            ShellOutput output;
            try {
                // An interruption or a reader failure gives empty text with the last known status.
                output = (ShellOutput) resultFuture.get();
            } catch (InterruptedException e) {
                output = new ShellOutput("", this.status);
            } catch (ExecutionException e) {
                Logger.error(e.getCause());
                output = new ShellOutput("", this.status);
            }

            long end = System.currentTimeMillis();
            Logger.info("Execution took " + (end - start) + "ms");

            // Before start completes or without the utility script there is no state to fetch.
            if(!started || !this.redirectEnabled) {
                return output;
            }

            if (cancelled != null && cancelled.getAsBoolean()) {
                output = new ShellOutput("Cancelled",  this.status);
                return output;
            }

            boolean fetchStatus = command.isFetchShellStatus();
            boolean fetchEnvironment = command.isFetchShellEnvironment();

            // Refreshes state only after initializeShell has run and only when the command asked
            // for status, environment or redirect.
            if(initializing && (redirectQueries || fetchStatus || fetchEnvironment)) {
                QueryRedirect command1 = updateShellState(fetchStatus, fetchEnvironment,redirectQueries, processUpdateCallback, cancelled);
                String text = output.getText();
                Duration duration = output.getDuration();

                // Keeps the command's text and duration but attaches the freshly read status and
                // redirect.
                output = new ShellOutput(text, duration,  this.status, command1);
            }

            return output;
        }
    }

    private void setRedirectMessage(String reason) {
        synchronized (commandLock) {
            this.redirectMessage = reason;
        }
    }

    /**
     * A suspended redirect always clears the message, even when host or user changed.
     */
    private void updateRedirectState() {
        String notAvailableMessage = this.checkHostAndUserChanged();
        if(this.redirectSuspended) {
            this.setRedirectMessage((String)null);
        } else {
            this.setRedirectMessage(notAvailableMessage);
        }

    }

    /**
     * Runs one command, rejecting overlapping calls with "Busy". Any exception goes to
     * elementCallback, if given, and yields "Query execution failed". The redirect check runs only
     * once startResult exists, since it compares against the start status.
     */
    public ShellOutput execute(ShellCommand command, Consumer lineCallback, BooleanSupplier cancelled, ElementCallback elementCallback) {
        try {
            if(this.busy) {
                return new ShellOutput("Busy", this.status);
            }

            this.busy = true;
            ShellOutput output = executeInternal(command, lineCallback, cancelled);
            if(this.startResult != null) {
                this.updateRedirectState();
            }

            this.busy = false;
            return output;
        } catch (Exception e) {
            if(elementCallback != null) {
                elementCallback.accept("Error Executing Shell Command", "Encountered an error when executing shell command:", e);
            }
        } finally {
            this.busy = false;
        }

        return new ShellOutput("Query execution failed", this.status);
    }

    public String checkHostAndUserChanged() {
        ShellStatus newStatus = getStatus();
        ShellStatus previousStatus = startResult.getShellStatus();

        String newHost = newStatus.getHost();
        String previousHost = previousStatus.getHost();
        if (!previousHost.equals(newHost)) {
            return "MongoDB host changed from ('" + previousHost + "') to ('" + newHost + "').";
        }


        String newUser = newStatus.getUser();
        if (StringUtils.isBlank(newUser)) {
            newUser = "<none>";
        }

        String previousUser = "<none>";
        // The user the program's own connection signed in as.
        if (!StringUtils.isBlank(connection.getSettings().getUserName())) {
            previousUser = connection.getSettings().getUserName();
        }

        if (!previousUser.equals(newUser)) {
            return "MongoDB user changed from ('" + previousUser + "') to ('" + newUser + "').";
        }

        return null;
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Close failures are logged, and the remaining forwards are still closed.
     */
    protected void closeTunnels() {
        if (tunnels != null) {
            tunnels.forEach(tunnel -> {
                try {
                    tunnel.close();
                } catch (IOException e) {
                    Logger.warn(e);
                }
            });
            tunnels.clear();
            tunnels = null;
        }
    }

    /**
     * started is cleared before destroying, so the stop call from the exit callback registered in
     * start returns at once.
     */
    public void stop(boolean forcibly) {
        if(!started) {
            return;
        }

        started = false;

        if(forcibly) {
            process.destroyForcibly();
        }
        else {
            process.destroy();
        }

        this.closeTunnels();
    }

    public void suspendRedirect() {
        // Clearing the message makes isRedirectAvailable report true.
        this.redirectSuspended = true;
        this.setRedirectMessage(null);
    }

    public void resumeRedirect(String reason) {
        this.redirectSuspended = false;
        this.setRedirectMessage(reason);
    }

    public ShellOutput runCommandRaw(String command) {
        return runCommand(command, false);
    }

    /**
     * Sets initializing before running the empty command, so executeInternal refreshes status for
     * it and the start output gains the shell status.
     */
    protected void initializeShell(OutputBuilder output, ProgressMonitor monitor) {
        String activityLabel = "Initializing shell";
        monitor.beginTask(activityLabel);

        initializing = true;

        ShellCommand command = new ShellCommand("", true, true);
        ShellOutput commandOutput = run(command);

        output.appendOutput(commandOutput);
        monitor.endActivity(activityLabel, true, false);
    }

    protected void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Logger.debug(e, "Interrupted during inter read pause.");
        }
    }

    /**
     * Starts the shell in order: addresses, optional key file, process launch, wait for output,
     * exit hooks, optional authentication, rc file, utility script, extensions, subclass connect.
     * Throws when no status was obtained.
     */
    public void start(ProgressMonitor monitor) throws Exception {
        List addresses = this.resolveServerAddresses();

        String connectActivity = "Starting shell";
        monitor.beginActivity(connectActivity);
        Logger.debug("Starting MongoShellImpl to {0}", new Object[]{StringUtils.join(addresses, ",")});

        ConnectionSettings settings = new ConnectionSettings(connection.getSettings());
        boolean includeClientCert = usesClientCertificate();

        ShellResource keyFile = null;

        if (includeClientCert) {
            keyFile = createTempKeyFile(settings);
        }

        process = launchProcess(settings, addresses, keyFile);

        // Waits for the shell's first output, then wipes and deletes the key file.
        this.awaitStartup(includeClientCert, keyFile);

        monitor.endActivity(connectActivity, true, false);

        // Marked started before streams and exit hooks are set up, so an early exit can still
        // reach stop.
        this.started = true;
        process.initStreams();
        process.onExit(() -> this.stop(false));
        process.onExit(onClose);

        OutputBuilder output = new OutputBuilder();
        boolean isCredentialsSet = ShellAuthenticator.hasCredentials(settings);
        // Authentication here runs only when credentials are set and SSH is enabled.
        boolean hasMultiFactorAuthentication = isCredentialsSet && settings.getSshSettings().isEnabled();

        if (isCredentialsSet && hasMultiFactorAuthentication) {
            if (this instanceof ShellSession) {
                if (!this.authenticate(monitor, (ShellSession) this, settings, output, connectActivity)) {
                    // On failed authentication the start result holds what was gathered so far,
                    // and start returns without throwing.
                    this.startResult = output.build();
                    return;
                }
            }
        }

        String mongoRcFilePath = settings.getMongoRcFilePath();

        if (settings.isUseMongoRcFile() && !Strings.isNullOrEmpty(mongoRcFilePath)) {
            this.loadRcFile(monitor, mongoRcFilePath, output);
        }

        String activity = "Loading " + PermissionChecker.getAppName() + " shell extensions";
        monitor.beginActivity(activity);

        String shellUtils = this.readShellUtils();
        if (shellUtils != null) {
            output.appendOutput(this.runCommandRaw(shellUtils));
            // Redirection is enabled only when the utility script resource could be read.
            redirectEnabled = true;
        }

        this.loadShellExtensions();
        monitor.endActivity(activity, true, false);

        this.connectShell(connection, sessionName, addresses, output, monitor);

        this.startResult = output.build();
        // A null status means no state refresh succeeded, usually because the executable is not a
        // working MongoDB shell.
        if (this.startResult.getShellStatus() == null) {
            throw new Exception("Could not get status from the shell process.\nPlease check that the configured executable is a valid MongoDB Shell.\n\nThe shell printed the following output during its startup which might help you diagnose the issue:\n\n" + this.startResult.getText());
        }
    }

    private void loadRcFile(ProgressMonitor monitor, String mongoRcFilePath, OutputBuilder output) {
        String activity = "Loading mongorc.js file: " + mongoRcFilePath;
        monitor.beginActivity(activity);
        Logger.debug("Loading mongorc.js file: {0}", new Object[]{mongoRcFilePath});
        StringBuilder keyStorePasswordCommand = new StringBuilder();
        // The path is escaped for JavaScript before rcFileCommand embeds it in string literals.
        keyStorePasswordCommand.append(this.rcFileCommand(t3.utils.text.Escapers.JAVASCRIPT.escape(mongoRcFilePath)));
        ShellCommand command = new ShellCommand(keyStorePasswordCommand.toString(), true);
        output.appendOutput(this.run(command));
        monitor.endActivity(activity, true, false);
    }

    private boolean authenticate(ProgressMonitor monitor, ShellSession shellSession, ConnectionSettings settings, OutputBuilder output, String activity) {
        ShellAuthenticator shellAuthenticator = new ShellAuthenticator(shellSession);
        ShellOutput authenticationResult = shellAuthenticator.authenticate(settings);
        // Success is judged only by the output ending in "{ ok: 1 }" and a newline.
        boolean authenticationSuccessful = authenticationResult.getText().endsWith("{ ok: 1 }\n");
        if (!authenticationSuccessful) {
            output.appendOutput(authenticationResult);
            monitor.endActivity(activity, authenticationSuccessful, false);
            // The shell is still initialized so the start result carries a status, then told to
            // exit.
            this.initializeShell(output, monitor);
            this.runCommandRaw("exit");
            return false;
        } else {
            return true;
        }
    }

    // Waits until the shell has produced output before removing the decrypted key file
    private void awaitStartup(boolean includeClientCert, ShellResource keyFile) throws IOException, InterruptedException {
        if (includeClientCert) {
            int timeout = 5000;

            // Polls every 50 ms for at most 5000 ms, i.e. up to 100 polls; the key file is closed
            // even if no output arrived.
            for (int remainingTime = timeout; process.getInputStream().available() == 0 && remainingTime > 0; remainingTime -= 50) {
                Thread.sleep(50);
            }

            keyFile.close();
        }

    }

    private boolean usesClientCertificate() {
        // A temporary key file is needed only for X.509 with credentials set.
        return connection.getSettings().getAuthMechanism().equals(AuthMechanism.X509) && connection.getSettings().isCredentialsSet();
    }

    /**
     * Uses the supplied server entry when there is one, otherwise every server of the connection;
     * an empty list throws.
     */
    private List resolveServerAddresses() throws Exception {
        List addresses = null;

        if (this.serverSupplier != null) {
            t3.utils.connman.model.ServerEntry serverEntry = (t3.utils.connman.model.ServerEntry) this.serverSupplier.get();
            if (serverEntry != null) {
                addresses = Collections.singletonList(new ServerAddress(serverEntry.getHost(), serverEntry.getPort()));
            }
        }

        if (addresses == null) {
            addresses = (List) this.connection.getServers().stream().map((server) -> new ServerAddress(server.getHost(), server.getPort())).collect(Collectors.toList());
        }

        if (addresses.isEmpty()) {
            throw new Exception("No server found");
        } else {
            return addresses;
        }
    }

    private ToolProcess launchProcess(ConnectionSettings settings, List<ServerAddress> addresses, ShellResource keyFile) throws Exception {
        try {
            boolean hasMultipleAddresses = addresses.size() > 1;
            String connectURI;
            String queryURI;
            if (this instanceof ShellSession) {
                ShellSession shellSession = (ShellSession) this;
                boolean isCredentialsSet = ShellAuthenticator.hasCredentials(settings);
                if (isCredentialsSet) {
                    String realmURI = addresses.stream().map((address) ->
                            ServerAddressFormatter.formatServerAddress(address)).collect(Collectors.joining(","));
                    queryURI = shellSession.buildQueryString(shellSession.buildUriOptions(settings, hasMultipleAddresses));
                    connectURI = "mongodb://" + realmURI + queryURI;
                    return shellFactory.startProcessWithUri(settings, Collections.emptyList(), connectURI);
                }
            }

            return shellFactory.startProcess(settings);
        } catch (IOException e) {
            if (keyFile != null) {
                keyFile.close();
            }

            throw new Exception(getStartupFailureMessage());
        }
    }

    abstract  protected void loadShellExtensions();

    abstract protected void connectShell(MongoServerConnection connection, String session, List<ServerAddress> addresses, OutputBuilder output, ProgressMonitor monitor) throws TunnelException;

    /**
     * Returns null when the resource cannot be read, which leaves redirection disabled in start.
     */
    private String readShellUtils() {
        String shellUtils = null;

        try {
            shellUtils = Resources.toString(Resources.getResource(getShellUtilsResource()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(e, "Unable to load mega shell utils.");
        }

        return shellUtils;
    }

    abstract protected String getShellUtilsResource();


    /**
     * Asks the user, decrypts the client certificate's key with the password, writes it as PEM to
     * a temp file, then points settings at that file and clears the password. The returned
     * resource wipes, closes and deletes the file.
     */
    protected ShellResource createTempKeyFile(ConnectionSettings settings) throws Exception {
        this.confirmDecryptKey();
        char[] key = settings.getPassword().getPlainText().toCharArray();

        Path keyFilePath = Files.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);

        FileChannel keyFile = FileChannel.open(keyFilePath,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.SYNC);

        String decryptedKeyEntry;
        try {
            Pair pair = PemFiles.decrypt(settings.getClientCertPath(), key);
            decryptedKeyEntry = PemFiles.toPem((List)pair.getFirst(), (List)pair.getSecond());
        } catch (CertificateException e) {
            throw new Exception("Unable to decrypt client certificate");
        }

        // getBytes uses the platform default charset.
        keyFile.write(ByteBuffer.wrap(decryptedKeyEntry.getBytes()));
        settings.setPassword((char[])null, false);
        settings.setClientCertPath(keyFilePath.toString());

        // The wipe runs while the channel is still open; the file is deleted only after closing.
        return () -> {
            wipe(keyFile);
            keyFile.close();
            Files.delete(keyFilePath);
        };
    }

    /** Overwrites the whole file with zeros, so the decrypted key is not left on the disk. */
    private static void wipe(FileChannel file) throws IOException {
        // Writes zeros in chunks of at most 8192 bytes, e.g. a 20000-byte file takes 8192, 8192
        // and 3616, moving on by the count each write reports.
        long size = file.size();
        ByteBuffer zeros = ByteBuffer.allocate(8192);
        file.position(0);
        for (long written = 0; written < size; ) {
            zeros.clear();
            zeros.limit((int) Math.min(zeros.capacity(), size - written));
            written += file.write(zeros);
        }
        // force(true) flushes both content and metadata to the device.
        file.force(true);
    }

    private String getEncryptedKeyPrompt() {
        return "The private key of the client certificate you have chosen is encrypted using a passphrase. To start IntelliShell with an encrypted private key, a temporary file must be created containing the decrypted private key to pass to the MongoDB Shell. After starting IntelliShell, " + PermissionChecker.getAppName() + " will immediately overwrite and erase the file.\n\n" + "Depending on the type of disk however, this may still leave traces of your decrypted private key on disk, even after overwriting and erasing the file.\n\n" + "Do you want " + PermissionChecker.getAppName() + " to create a temporary decrypted client certificate to start IntelliShell?";
    }

    /**
     * Names the command line when a process exists, else the executable path; which dialog it
     * points to depends on isSslInvalidHostAllowed.
     */
    protected String getStartupFailureMessage()  {
        return "Warning: " + PermissionChecker.getAppName() + " was unable to start the MongoDB Shell executable.\n\n" +
                "This is an executable called '" + getShellExecutableName() + "' on Mac and Linux systems or \n" +
                "'" + getShellExecutableName() + ".exe' on Windows systems.\n\n" +
                "Attempted to execute:\n" +
                (process != null ? Joiner.on(' ').join(process.getCommand()) : shellFactory.getExecutablePath()) + "\n\n" +
                "Please review the settings on the 'IntelliShell' page in the " +
                (this.connection.getSettings().isSslInvalidHostAllowed() ?
                        "'Preferences...' dialog,\nwhich is accessible from the " + (PlatformUtils.isMac() ? "'" + PermissionChecker.getAppName() + "' application" : "'Edit'") +" menu.\n" : "'Connection Settings' dialog,\nwhich is accessible from the 'Connection Manager'");
    }

    abstract protected String getShellExecutableName();

    /**
     * Shows the question on the UI thread with syncExec; button 0 is "Yes", and any other result,
     * including -1 when the dialog did not open, throws and stops start.
     */
    protected void confirmDecryptKey() throws Exception {
        int[] result = new int[]{-1};
        Display.getDefault().syncExec(() -> result[0] = new MessageDialog(Display.getDefault().getActiveShell(),
                "Client certificate private key is passphrase encrypted", null, this.getEncryptedKeyPrompt(), MessageDialog.QUESTION,
                0, "Yes", "Cancel").open());
        if (result[0] != 0) {
            throw new Exception("Client certificate private key is passphrase encrypted.");
        }
    }

}
