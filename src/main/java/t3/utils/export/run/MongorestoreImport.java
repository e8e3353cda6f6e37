/*
 * Builds mongorestore's command line from an import spec and runs the tool against the target
 * connection. It reads the tool's output line by line through a `RestoreOutputParser`. The
 * parser's callbacks pass progress and messages to the listener, add up the restored documents and
 * collect errors. If no error was collected the listener gets `onSuccess`; otherwise it gets
 * `onFailed` with all errors joined into one exception. `cancel()` destroys the process, which
 * ends the output being read, and sets a flag that makes the run report failure.
 */
package t3.utils.export.run;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.mongo.tools.MongoRestore;
import app.mongo.tools.OptionName;
import app.mongo.tools.RestoreOutputParser;
import app.mongo.tools.RestoreProgressListener;
import app.mongo.tools.ToolProcess;
import app.utils.PathOption;
import app.utils.connman.MongoServerConnection;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.runtime.ToolVersionMode;

/**
 * A BSON import: mongorestore loads a mongodump folder or archive; with a target database (and
 * collection) set, the dump's namespaces are renamed into it. Its log is read for progress and
 * errors.
 */
public class MongorestoreImport {

    private final ImportSpec spec;
    /**
     * Set by `run()` once the tool has started and read by `cancel()`. A cancel that comes before
     * that only sets the flag: `run()` still starts and reads the tool, then reports the run as
     * failed.
     */
    private volatile ToolProcess tool;
    private volatile boolean cancelled;

    public MongorestoreImport(ImportSpec spec) {
        this.spec = spec;
    }

    public void cancel() {
        cancelled = true;
        ToolProcess process = tool;
        if (process != null) {
            process.destroy();
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * The namespaces of the dump that are renamed into the target database: the include pattern
     * when given (e.g. "shop.*" or "shop.orders"), else the one database of a dump folder.
     */
    private String sourceNamespace() throws java.io.IOException {
        // The include pattern wins when one is given.
        if (!blank(spec.getNsInclude())) {
            return spec.getNsInclude();
        }
        if (spec.getKind() == ImportSpec.Kind.BSON_FOLDER) {
            // Only subdirectories count, so files at the top of the dump folder are ignored. A
            // folder holding just "shop/" gives "shop.*".
            try (var dirs = java.nio.file.Files.list(java.nio.file.Path.of(spec.getSourcePath()))) {
                List<String> databases = dirs.filter(java.nio.file.Files::isDirectory).map(d -> d.getFileName().toString()).toList();
                if (databases.size() == 1) {
                    return databases.get(0) + ".*";
                }
            }
        }
        // Reached for an archive without an include pattern, and for a folder with zero or several
        // database directories.
        throw new IllegalStateException("Name the dump's database (e.g. \"shop.*\") to restore it into another database.");
    }

    public OperationResult run(OperationListener listener) throws Exception {
        MongoServerConnection target = Connections.open(spec.getTargetConnectionId());
        MongoRestore mongorestore = new MongoRestore(Tools.mongorestore(target.getSettings()), ToolVersionMode.AUTO.getVersionString());
        List<PathOption> options = new ArrayList<>();
        if (!blank(spec.getNsInclude())) {
            // Restricts the restore to the given namespace pattern.
            options.add(mongorestore.createOption(OptionName.NS_INCLUDE, spec.getNsInclude()));
        }
        // The renames of the dump's tree come first: the first pair a namespace matches applies.
        spec.getRenames().forEach((from, to) -> {
            options.add(mongorestore.createOption(OptionName.NS_FROM, from));
            options.add(mongorestore.createOption(OptionName.NS_TO, to));
        });
        // This rename into the target database is added after the spec's renames. Because the
        // first matching pair applies, a namespace already matched by one of those renames does
        // not reach it.
        if (!blank(spec.getTargetDatabase())) {
            String from = sourceNamespace();
            // For example, "shop.*" with target "sales" gives "sales.*". "shop.orders" gives
            // "sales.orders" with no target collection, or "sales.archive" with target collection
            // "archive". A pattern without a dot keeps its whole text as the collection, because
            // `indexOf` returns -1 and the substring starts at 0.
            String to = from.endsWith(".*") ? spec.getTargetDatabase() + ".*"
                    : spec.getTargetDatabase() + "." + (blank(spec.getTargetCollection()) ? from.substring(from.indexOf('.') + 1) : spec.getTargetCollection());
            options.add(mongorestore.createOption(OptionName.NS_FROM, from));
            options.add(mongorestore.createOption(OptionName.NS_TO, to));
        }
        if (spec.isDrop()) {
            options.add(mongorestore.createFlag(OptionName.DROP));
        }
        if (spec.isGzip()) {
            options.add(mongorestore.createFlag(OptionName.GZIP));
        }
        // An archive path goes to `ARCHIVE`, and any other kind is treated as a dump folder.
        options.add(spec.getKind() == ImportSpec.Kind.BSON_ARCHIVE ? mongorestore.createOption(OptionName.ARCHIVE, spec.getSourcePath())
                : mongorestore.createOption(OptionName.DIR, spec.getSourcePath()));
        tool = mongorestore.newTool(target.getSettings()).start(options);
        // A one-element array so the anonymous listener can add to a counter that the enclosing
        // method later reads.
        long[] restored = new long[1];
        List<String> errors = new ArrayList<>();
        RestoreOutputParser parser = new RestoreOutputParser(new RestoreProgressListener() {
            @Override
            public void onCollectionStart(String namespace, String restoreFrom, String version, Optional total) {
                listener.onMessage("Restoring " + namespace);
            }

            @Override
            public void onProgress(String namespace, String restoreFrom, long done, long total) {
                listener.onProgress(done, total);
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onDocumentsRestored(String namespace, String message, String restoredMessage, long restoredCount) {
                // Counts from every namespace add into one total, which becomes the result's
                // document count.
                restored[0] += restoredCount;
                listener.onMessage(message);
            }

            @Override
            public void onWarning(String error) {
                // Warnings are only shown as messages; they do not make the run fail.
                listener.onMessage(error);
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }

            @Override
            public void onIndexRestored(String namespace, String indexingMessage, long indexCount) {
                listener.onMessage(indexingMessage);
            }

            @Override
            public void onIndexFailed(String namespace, String indexingMessage, long failCount) {
                // A failed index counts as an error, so the run ends in `onFailed` even when all
                // documents were restored.
                errors.add(indexingMessage);
            }
        });
        // The loop ends when the tool closes its output, either because it exits or because
        // `cancel()` destroyed it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(tool.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                parser.parse(line);
            }
        }
        // Without this, a restore stopped with no error in its log would be reported as a success.
        if (cancelled) {
            errors.add("Restore was cancelled before it completed.");
        }
        // The result is returned whether the run succeeded or failed; only the listener tells the
        // two apart.
        OperationResult result = new OperationResult((int) restored[0], 0, 0, null);
        if (errors.isEmpty()) {
            listener.onSuccess(result);
        } else {
            listener.onFailed(result, new Exception(String.join("\n", errors)));
        }
        return result;
    }
}
