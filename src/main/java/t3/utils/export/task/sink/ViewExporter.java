/*
 * Starts a dump-style export on a background thread. The thread authenticates the credentials,
 * prompting only if interactive is set, and builds a session with the configured read preference.
 * It then opens a connection and builds a tree of CompositeJobs under the root job: one per
 * database, one per collection, plus optional users-and-roles and oplog jobs. Each of these jobs
 * is stored in a map under an ExportNames key. The options pick a full, single-database or
 * single-collection export. The map then goes to an ExportLineParser, which the TaskRunner
 * executes against the root job. The temporary query file is deleted when the run finishes or any
 * step fails.
 */
package t3.utils.export.task.sink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StyledLabels;
import t3.tools.DumpSettings;
import app.mongo.tools.OptionName;
import t3.tools.MongoSession;
import app.utils.BackgroundTask;
import app.utils.PathOption;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.handle.ConnectionHandle;
import t3.utils.connman.handle.ConnectionHandles;
import t3.utils.connman.handle.ConnectionOpener;
import t3.utils.export.formatoptions.ExportOptions;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.export.task.ExportLineParser;
import t3.utils.export.task.ExportNames;
import t3.utils.transfer.task.TaskRunner;

public class ViewExporter {

    /**
     * Builds the session and supplies the flag for leaving out the "local" database.
     */
    private final DumpSettings settings;
    private final ExportOptions exportOptions;
    private final ConnectionSettings credentials;

    public ViewExporter(DumpSettings settings, ConnectionSettings credentials, ExportOptions exportOptions){
        this.settings = settings;
        this.exportOptions = exportOptions;
        this.credentials = credentials;
    }

    /**
     * Builds a collection job that finishes on its own, and sets its output path from the title
     * text. In archive mode the path is basepath itself. Otherwise it is basepath/title.bson, with
     * .gz added when GZIP is set; for example, "/out/shop", "users" and GZIP give
     * "/out/shop/users.bson.gz".
     */
    private CompositeJob createCollectionTask(JobRunner factory, CompositeJob parent, StyledString text, String basepath){
        CompositeJob child = factory.builder()
                .withParent        (parent)
                .withTitle         (text)
                .withProgress      (ProgressPlacement.ADD_PROGRESS_AT_END)
                .setAutoFinish     (true)
                .build             ();

        try {
            // an archive is written as a single file, otherwise each collection gets its own file
            Path outputPath = Paths.get(exportOptions.isArchive()
                    ? basepath
                    : basepath + File.separator + text + ".bson" + (exportOptions.getOption(OptionName.GZIP).isPresent() ? ".gz" : ""));
            child.setOutputPath(outputPath);
        } catch (InvalidPathException e) {
            Logger.error(e);
            child.fail("", new Exception("Collection or database name contains reserved OS characters."));
        } catch (Exception e) {
            Logger.error(e);
        }

        return child;
    }

    /**
     * Builds one database job, whose title shows progress as its count of finished children, plus
     * a collection job for each name. All of them go into a map keyed by ExportNames keys. Outside
     * archive mode the database gets its own folder; for example, "/out" and "shop" give
     * "/out/shop".
     */
    private Map createDatabaseTasks(JobRunner factory, CompositeJob job, String databaseName, List<String> collectionNames, boolean dbOnly, String basePath){
        Map<String, CompositeJob> taskstore = new HashMap<>();

        CompositeJob child = factory.builder()
                .withParent        (job)
                .withTitle         (databaseName)
                .withProgress      (ProgressPlacement.PROGRESS_IN_TITLE, ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                .setAutoFinish     (true)
                .build             ();

        String subBasePath = basePath;
        if (!exportOptions.isArchive()){
            subBasePath = basePath + File.separator + databaseName;
        }

        child.setOutputPath(Paths.get(subBasePath));

        for(String collectionName : collectionNames){
            taskstore.put(ExportNames.collectionKey(databaseName, collectionName), createCollectionTask(factory, child, StyledLabels.styledValue(credentials, databaseName, collectionName), subBasePath));
        }
        // Only when dbOnly is set does a users-and-roles job get added, already marked in
        // progress.
        if(dbOnly){
            String key = ExportNames.usersAndRolesKey(databaseName);
            CompositeJob usersJob = factory.builder()
                    .withParent        (child)
                    .withTitle         ("User & Roles")
                    .withProgress      (ProgressPlacement.ADD_PROGRESS_AT_END)
                    .setAutoFinish     (true)
                    .build             ();
            usersJob.setStatus("In progress...");
            taskstore.put(key, usersJob);
        }

        return taskstore;
    }

    private Map createExportTasks(JobRunner factory, CompositeJob job, Map collectionMap, boolean oplog, String basePath){

        // The root job points at the base path, and each database job later gets its own path.
        job.setOutputPath(Paths.get(basePath));

        Map<String, CompositeJob> taskstore = new HashMap<>();
        Set<Map.Entry<String, List<String>>> collectionEntries = collectionMap.entrySet();

        for(Map.Entry<String, List<String>> dbEntry : collectionEntries){

            String databaseName = dbEntry.getKey();
            // The "local" database is skipped only when the setting is on and the name matches
            // exactly.
            if (((Boolean)settings.get("isLocalExcludedFromFullExport", Boolean.class)).booleanValue() && databaseName.equals("local")){
                continue;
            }
            // Full exports pass dbOnly as false, so no users-and-roles jobs are made here.
            taskstore.putAll( createDatabaseTasks(factory, job, databaseName, dbEntry.getValue(), false, basePath) );
        }

        // The oplog job hangs directly under the root job, beside the database jobs.
        if(oplog){
            CompositeJob oplogJob = factory.builder()
                    .withParent        (job)
                    .withTitle         ("Oplog")
                    .withProgress      (ProgressPlacement.PROGRESS_IN_TITLE, ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                    .setAutoFinish     (true)
                    .build             ();
            oplogJob.setStatus("In progress...");
            taskstore.put(ExportNames.oplogKey(), oplogJob);
        }

        return taskstore;
    }

    private Map<String, List<String>> loadCollectionMap(MongoServerConnection connection, List<String> databases){
        // A linked map keeps the databases in the listed order, so their jobs are created in that
        // order.
        Map<String, List<String>> collectionMap = new LinkedHashMap<>();
        for(String database : databases){
            collectionMap.put(database, connection.listCollections(database, true, true));
        }

        return collectionMap;
    }

    public void export(TaskRunner runner, ConnectionOpener source, JobRunner factory, CompositeJob job, Consumer onError, boolean interactive){
        // All of the work, authentication included, runs off the calling thread.
        new BackgroundTask(() -> {
            try{
                ConnectionSettings authorizedCredentials = MongoConnectionManager.getInstance().authenticate(credentials, AppWindow.getShell(), interactive);
                // A null result means authentication did not succeed. It is thrown so the catch
                // below deletes the query file and reports it.
                if(authorizedCredentials == null){
                    throw new Exception("Authentication failed");
                }
                MongoSession session = settings.createSession(authorizedCredentials);
                session.configure(exportOptions.getReadPreference());

                runWithConnection(
                        ConnectionHandles.of(authorizedCredentials, source),
                        connection -> {
                            // Archive mode writes to the ARCHIVE option's path, otherwise to
                            // OUT's. The matching option is expected to be present.
                            String outputPath = exportOptions.isArchive() ? exportOptions.getOption(OptionName.ARCHIVE).get().getPath() : exportOptions.getOption(OptionName.OUT).get().getPath();
                            ExportContext context = new ExportContext(runner, factory, job, connection, session, outputPath);
                            // Full export wins over database export; when neither is set, a single
                            // collection is exported.
                            if(exportOptions.isFullExport()){
                                exportFullDatabase(context);
                            }
                            else if(exportOptions.isDatabaseExport()){
                                exportDatabaseUsersAndRoles(context);
                            }
                            else{
                                exportSingleCollection(context);
                            }
                        },
                        onError);
            }
            catch(Exception ex){
                // This handles failures before a connection is open. Failures inside
                // runWithConnection are reported there and do not reach this catch.
                deleteQueryFile();
                onError.accept(ex);
            }

        }, "BsonWriter::getBackgroundOperations")
            .start();
    }

    /**
     * The handle is closed only if open succeeded. A failure while opening or in the action
     * deletes the query file and goes to onError.
     */
    void runWithConnection(ConnectionHandle connectionHandle, ConnectionAction action, Consumer onError){

        boolean opened = false;
        try
        {
            MongoServerConnection connection = connectionHandle.open();
            opened = true;
            action.run(connection);
        }

        catch (Exception e) {
            deleteQueryFile();
            onError.accept(e);
        }
        finally {
            if(opened){
                connectionHandle.close();
            }
        }
    }

    private void exportFullDatabase(ExportContext context){
        Map<String, List<String>> collectionMap = loadCollectionMap(
                context.connection(),
                context.connection().listDatabaseNames()
        );

        // In a full export, the OPLOG option decides whether an oplog job is added.
        writeExport(
                context,
                createExportTasks(
                        context.jobFactory(),
                        context.job(),
                        collectionMap,
                        context.options().isEnabled(OptionName.OPLOG),
                        context.outputPath()
                )
        );
    }

    private void exportDatabaseUsersAndRoles(ExportContext context){
        String databaseName = exportOptions.getDatabaseName();
        Map<String, List<String>> collectionMap = loadCollectionMap(
                context.connection(),
                Collections.singletonList(databaseName)
        );

        // The map holds databaseName because it was just loaded. DUMP_DB_USERS_AND_ROLES decides
        // whether the users-and-roles job is added.
        writeExport(
                context,
                createDatabaseTasks(
                        context.jobFactory(),
                        context.job(),
                        databaseName,
                        collectionMap.get(databaseName),
                        context.options().isEnabled(OptionName.DUMP_DB_USERS_AND_ROLES),
                        context.outputPath()
                )
        );
    }

    /**
     * Builds the same root, database and collection job levels by hand, for the single configured
     * collection.
     */
    private void exportSingleCollection(ExportContext context){
        MongoServerConnection connection = context.connection();
        CompositeJob job = context.job();
        String databaseName = exportOptions.getDatabaseName();
        String collectionName = exportOptions.getCollectionName();
        Map taskstore = new HashMap<>();

        job.setOutputPath(Paths.get(context.outputPath()));

        CompositeJob child = context.jobFactory().builder()
                .withParent  (job)
                .withTitle   (StyledLabels.styledLabel(connection, databaseName))
                .withProgress(ProgressPlacement.PROGRESS_IN_TITLE, ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                .setAutoFinish(true)
                .build       ();

        String outputPath = context.outputPath();
        // This is the same subfolder rule as createDatabaseTasks: the database name is appended
        // only outside archive mode.
        if (!exportOptions.isArchive()){
            outputPath += File.separator + databaseName;
        }
        child.setOutputPath(Paths.get(outputPath));

        taskstore.put(
                ExportNames.collectionKey(databaseName, collectionName),
                createCollectionTask(
                        context.jobFactory(),
                        child,
                        StyledLabels.styledValue(connection, databaseName, collectionName),
                        outputPath
                )
        );

        writeExport(context, taskstore);
    }

    private void writeExport(ExportContext context, Map taskstore){
        // The parser gets the options, the root job and the task map. It deletes the query file
        // when it finishes, and the runner executes it against the root job.
        ExportLineParser exportNames = new ExportLineParser(context.options(), context.job(), taskstore);
        exportNames.setOnFinished(this::deleteQueryFile);
        context.runner().execute(exportNames, context.job());
    }

    private void deleteQueryFile(){
        // Nothing happens unless a query file was given. A failed delete is only logged as a
        // warning, so callers on error paths go on to report their own error.
        if(exportOptions.getOption(OptionName.QUERY_FILE).isPresent()){
            String filePath = exportOptions.getOption(OptionName.QUERY_FILE).get().getPath();

            try {
                Files.delete(Paths.get(filePath));
                Logger.debug("Deleted temporary {0}: {1}", OptionName.QUERY_FILE.getFlag(), filePath);
            } catch (IOException e) {
                Logger.warn(e, "Failed to delete temporary {0}: {1}", OptionName.QUERY_FILE.getFlag(), filePath);
            }
        }
    }


}
