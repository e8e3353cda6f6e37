package t3.utils.export.run;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.mongo.tools.ExportContext;
import app.mongo.tools.OptionName;
import app.mongo.tools.ToolProcess;
import app.utils.PathOption;
import app.utils.connman.Connection2;
import t3.utils.export.run.ExportRunner.UnitResult;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.runtime.ToolVersionMode;

/**
 * A BSON export: mongodump writes each source into the target folder (or archive file), and its
 * log is read for what was dumped and what failed.
 */
public class MongodumpExport {

    private final ExportSpec spec;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile ToolProcess tool;

    public MongodumpExport(ExportSpec spec) {
        this.spec = spec;
    }

    public void cancel() {
        cancelled.set(true);
        ToolProcess process = tool;
        if (process != null) {
            process.destroy();
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** One mongodump run per source. */
    public List<UnitResult> run(OperationListener listener) throws Exception {
        List<UnitResult> results = new ArrayList<>();
        for (SourceSpec source : spec.getSources()) {
            if (cancelled.get()) {
                break;
            }
            Connection2 connection = Connections.open(source.getConnectionId());
            ExportContext mongodump = new ExportContext(Tools.mongodump(connection.getSettings()), ToolVersionMode.AUTO.getVersionString());
            List<PathOption> options = new ArrayList<>();
            if (source.getDatabase() != null) {
                options.add(mongodump.createOption(OptionName.DB, source.getDatabase()));
            }
            if (source.getCollection() != null) {
                options.add(mongodump.createOption(OptionName.COLLECTION, source.getCollection()));
                if (!blank(source.getFilter())) {
                    Path query = Files.createTempFile("export-query", ".json");
                    Files.writeString(query, source.getFilter());
                    query.toFile().deleteOnExit();
                    options.add(mongodump.createOption(OptionName.QUERY_FILE, query.toString()));
                }
            }
            String output = spec.getTarget().getPath();
            options.add(spec.isArchive() ? mongodump.createOption(OptionName.ARCHIVE, output) : mongodump.createOption(OptionName.OUT, output));
            if (spec.isGzip()) {
                options.add(mongodump.createFlag(OptionName.GZIP));
            }
            if (spec.isDumpUsersAndRoles() && source.getDatabase() != null) {
                options.add(mongodump.createFlag(OptionName.DUMP_DB_USERS_AND_ROLES));
            }
            tool = mongodump.newTool(connection.getSettings()).start(options);
            StringBuilder failure = new StringBuilder();
            long dumped = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(tool.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    var done = DumpLog.DONE.matcher(line);
                    var failed = DumpLog.FAILED.matcher(line);
                    if (done.matches()) {
                        dumped += Long.parseLong(done.group("count"));
                        listener.onMessage("Exported " + done.group("ns"));
                    } else if (failed.matches()) {
                        failure.append(failed.group("message"));
                    } else {
                        listener.onMessage(line.replaceFirst("^\\S+\\t", ""));
                    }
                }
            }
            OperationResult result = new OperationResult((int) dumped, 0, 0, null);
            Exception error = failure.length() > 0 ? new Exception(failure.toString()) : null;
            if (error != null) {
                listener.onFailed(result, error);
            } else {
                listener.onSuccess(result);
            }
            results.add(new UnitResult(source.describe(), output, result, error));
        }
        return results;
    }
}
