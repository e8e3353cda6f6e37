/*
 * Connects a mongo shell process to the configured servers and reads its output. connectShell
 * opens SSH tunnels when enabled, sends a new Mongo(...).getDB(...) command built from the server
 * list, treats the echoed database name as proof of connection, then sets read preference for
 * several servers, applies any write concern and authenticates with a script from AuthScripts.
 * Every path ends in initializeShell, and each failure path then sends exit. readOutput collects
 * one command's stdout up to its boundary line, dropping known warnings and feeding kept lines to
 * an optional consumer.
 */
package t3.utils.shell;

import com.google.common.base.Strings;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.tools.ShellProcessFactory;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.ReadPreferenceMode;
import app.utils.connman.mongodb.MongoUtils;
import t3.utils.text.Escapers;
import t3.utils.ssh.TunnelException;

public class MongoShell extends AbstractShellSession {

    /**
     * Exact whole lines that readOutput drops without returning or passing on.
     */
    private static final Set<String> ignoredWarnings = Set.of(
            "Cannot use 'commands' readMode, degrading to 'legacy' mode",
            "WARNING: No implicit session: Logical Sessions are only supported on server versions 3.6 and greater."
    );

    public MongoShell(MongoServerConnection connection, String database, Runnable onExit, ShellProcessFactory shellTask,
                      Supplier codecSupplier) {
        super(connection, database, onExit, shellTask, codecSupplier);
    }

    @Override
    protected String getShellExecutableName() {
        return "mongo";
    }

    @Override
    protected String getShellUtilsResource() {
        return "mega_shell_utils.js";
    }

    @Override
    protected void loadShellExtensions() {
    }

    @Override
    protected void connectShell(MongoServerConnection connection, String database, List<ServerAddress> servers,
                                  OutputBuilder outputBuilder, ProgressMonitor progressMonitor) throws TunnelException {
        String shellTask = "Connecting shell to \"" + connection.getName() + "\"";
        progressMonitor.beginTask(shellTask);
        final ConnectionSettings ci = connection.getSettings();
        if (ci.isSshEnabled()) {
            // The old tunnels are closed first; from here on, servers are the local tunnel ends,
            // so the URI and the size checks below use them.
            closeTunnels();
            servers = openTunnels(ci, servers);
        }
        // A null, empty or blank database name falls back to test; the chosen name is also what
        // the connect check looks for.
        String db = "test";
        if (!Strings.nullToEmpty(database).trim().isEmpty()) {
            db = database;
        }
        StringBuilder cmd = new StringBuilder();
        cmd.append("db = new Mongo(\"mongodb://");
        cmd.append(servers.stream()
                .map(ServerAddressFormatter::formatServerAddress)
                .collect(Collectors.joining(",")));

        // The replica set name only matters for several servers; with SSH it is left out of the
        // URI and queriesRedirected is set after an info line is written.
        if (!Strings.isNullOrEmpty(ci.getReplicaSetName()) && servers.size() > 1) {

            if (ci.isSshEnabled()) {
                outputBuilder.appendLine("""
                        [INFO] Connections to replica sets using SSH tunnelling are not fully supported by the \
                        MongoDB Shell. Some of the replica set features like "read preference" and "read preference \
                        tag sets" are only available with direct connections.""", outputBuilder.status);
                queriesRedirected = true;
            } else {
                cmd.append("/?replicaSet=");
                cmd.append(ci.getReplicaSetName());
            }
        }
        cmd.append("\").getDB(\"");
        cmd.append(Escapers.JAVASCRIPT.escape(db));
        cmd.append("\")");
        ShellOutput out = run(new ShellCommand(cmd.toString(), true));

        final String outputText = out.getText();
        final String prefix = db.replace('\r', '\n');

        // Success means the whole output is the name plus a newline, or the name on its own line
        // after other text; for sales, "sales\n" and "warn\nsales\n" pass while "sales" alone
        // fails.
        final boolean success = outputText.equals(prefix + "\n") || (outputText.indexOf("\n" + prefix + "\n") > 0);
        if (!success) {
            outputBuilder.appendOutput(out);
        } else {
            outputBuilder.appendLine(outputText, out.getShellStatus());
        }
        progressMonitor.endTask(shellTask, success, false);

        if (success) {

            // Only set with several servers and an endpoint type from MongoUtils; a primary mode
            // gets no tag-set argument, other modes add readPreferenceTagsScript's text.
            if (servers.size() > 1) {
                MongoUtils.findClusterEndpoint(ci).ifPresent(endpointType -> {
                    StringBuilder readPref = new StringBuilder();
                    readPref.append("db.getMongo().setReadPref(\"");
                    readPref.append(endpointType.toUriString());
                    readPref.append("\"");
                    if (ReadPreferenceMode.PRIMARY != endpointType) {
                        readPref.append(", ");
                        readPref.append(readPreferenceTagsScript(ci));
                    }
                    readPref.append(")");

                    ShellOutput setReadPrefOutput = run(new ShellCommand(readPref.toString(), false));
                    outputBuilder.appendOutput(setReadPrefOutput);
                });
            }

            // Sent only if w, wtimeout or journal is set; with w 2, wtimeout 500 ms and journal
            // true the call is db.getMongo().setWriteConcern({w:"2",wtimeout:500,j:true}), w
            // quoted even when numeric.
            if (ci.getWriteConcern() != null && (ci.getWriteConcern().getWObject() != null
                    || ci.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS) != null
                    || ci.getWriteConcern().getJournal() != null)) {

                StringBuilder writeConcern = new StringBuilder();
                writeConcern.append("db.getMongo().setWriteConcern({");
                if (ci.getWriteConcern().getWObject() != null) {
                    writeConcern.append("w:");
                    writeConcern.append("\"");
                    writeConcern.append(ci.getWriteConcern().getWObject());
                    writeConcern.append("\"");
                    writeConcern.append(",");
                }
                if (ci.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS) != null) {
                    writeConcern.append("wtimeout:");
                    writeConcern.append(ci.getWriteConcern().getWTimeout(TimeUnit.MILLISECONDS));
                    writeConcern.append(",");
                }
                if (ci.getWriteConcern().getJournal() != null) {
                    writeConcern.append("j:");
                    writeConcern.append(ci.getWriteConcern().getJournal());
                }
                writeConcern.append("})");

                ShellOutput setWriteConcernOutput = run(new ShellCommand(writeConcern.toString(), false));
                outputBuilder.appendOutput(setWriteConcernOutput);
            }

            if (ci.hasAuthMechanism()) {
                String authTask = "Authenticating shell";
                progressMonitor.beginTask(authTask);

                // With a differing auth source the shell switches to it, authenticates there and
                // switches back to db only on success; a null auth source authenticates on db
                // itself.
                boolean needsDbSwitch = ci.getAuthSource() != null &&
                        !ci.getAuthSource().equals(db);
                if (needsDbSwitch) {

                    switchDatabase(ci.getAuthSource(), false);
                    String authScript = AuthScripts.buildAuthScript(ci);
                    ShellOutput authOut = runCommandRaw(authScript);
                    String authResult = Strings.nullToEmpty(authOut.getText()).trim();
                    // The trimmed reply passes if it is exactly 1, starts with a 1 line, or has a
                    // 1 line after other text, so lines printed around the result are tolerated.
                    boolean authSuccess = authResult.equals("1") || (authResult.startsWith("1\n") || (authResult.indexOf("\n1\n") > 0));

                    progressMonitor.endTask(authTask, authSuccess, false);
                    if (authSuccess) {
                        outputBuilder.appendOutput(new ShellOutput("authenticated\n", status));

                        switchDatabase(db, false);
                        initializeShell(outputBuilder, progressMonitor);
                    } else {
                        // The failure is explained from the trimmed reply, and the shell is still
                        // initialized before exit is sent.
                        String description = AuthScripts.describeAuthFailure(ci, authResult);
                        outputBuilder.appendOutput(new ShellOutput(description, status));
                        initializeShell(outputBuilder, progressMonitor);
                        runCommandRaw("exit");
                    }
                } else {

                    String authScript = AuthScripts.buildAuthScript(ci);
                    ShellOutput authOut = runCommandRaw(authScript);

                    String authResult = Strings.nullToEmpty(authOut.getText()).trim();
                    // Here only an exact trimmed 1 counts, and failure gets a fixed message rather
                    // than describeAuthFailure.
                    boolean authSuccess = authResult.equals("1");

                    progressMonitor.endTask(authTask, authSuccess, false);

                    ShellStatus status = authOut.getShellStatus();
                    if (authSuccess) {
                        outputBuilder.appendOutput(new ShellOutput("authenticated\n", status));
                        initializeShell(outputBuilder, progressMonitor);
                    } else {
                        outputBuilder.appendOutput(new ShellOutput("authentication failed, please review connection settings.\n", status));
                        initializeShell(outputBuilder, progressMonitor);
                        runCommandRaw("exit");
                    }
                }
            } else {
                initializeShell(outputBuilder, progressMonitor);
            }
        } else {
            initializeShell(outputBuilder, progressMonitor);
            runCommandRaw("exit");
        }
    }

    /**
     * Polls stdout while started is true, reading only when the reader is ready and otherwise
     * sleeping 10 ms; cancellation is checked after each poll.
     */
    @Override
    protected ShellOutput readOutput(String boundary, Consumer<String> dataConsumer, BooleanSupplier cancelSupplier) {
        StringBuilder sb = new StringBuilder();
        long start = System.currentTimeMillis();

        while (started) {
            String line;
            try {
                line = null;
                if (process.getStdoutReader().ready()) {
                    line = process.getStdoutReader().readLine();
                }
                if (cancelSupplier != null && cancelSupplier.getAsBoolean()) {
                    break;
                }

                if (line == null) {
                    pause(10);
                } else if (line.equals(boundary) || line.endsWith("> " + boundary)) {
                    break;
                } else if (line.startsWith(sessionPrefix)) {
                    throw new IllegalStateException("Unexpected boundary: '" + line + "', expected '" + boundary + "'");
                } else if (ignoredWarnings.contains(line)) {
                    Logger.debug("Ignored line '" + line + "'.");
                    continue;
                } else {
                    // readLine strips the newline, so it is restored before the line is stored and
                    // passed on.
                    line = line + "\n";
                    sb.append(line);
                    if (dataConsumer != null) {
                        dataConsumer.accept(line);
                    }
                }
            } catch (IOException e) {
                // A read error does not end the loop: it waits 100 ms, logs a warning and tries
                // again.
                pause(100);
                Logger.warn(e, "Encountered exception reading shell output.");
            }
        }
        // A final null tells the consumer the output is complete.
        if (dataConsumer != null) {
            dataConsumer.accept(null);
        }

        Duration duration = Duration.ofMillis(System.currentTimeMillis() - start);
        return new ShellOutput(sb.toString(), duration, status);
    }
}
