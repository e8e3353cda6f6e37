/*
 * Copies database collections and views from tree nodes into a target collection or database,
 * asking the user where needed. The entry methods check that the sources are still connected and
 * warn about document validators that will be lost. startCopy then asks the target connection to
 * reload its names, and reportCopyError hands the CopyJob to runCopy on the UI thread. runCopy
 * refreshes the tree and calls copyToTarget, which plans each collection through planCopies
 * (possibly opening an export dialog) and queues one progress task per plan. Views follow in
 * copyViewsTo only when the collection step was not cancelled. Generated target names avoid both
 * existing names and copies already planned in the same batch.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.validation.ValidatorSupport;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.ViewNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.export.ExportDialog;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportMode;
import t3.utils.export.ExportTargetMode;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.swt.SwtUtils;

/**
 * Holds only the owning window, from which each call fetches the tree view, progress, operation
 * log and copy service, so no copy state is kept between calls.
 */
final class CollectionAndViewCopier {
    final AppWindow appWindow;

    CollectionAndViewCopier(AppWindow appWindow) {
        this.appWindow = appWindow;
    }


    /**
     * Copies the given nodes onto one target collection node; the raw List is cast unchecked, so
     * every element must be a CollectionNode. Either check can end the call with nothing copied,
     * and the task bar is minimized only when copyCollections returns true.
     */
    @SuppressWarnings("unchecked")
    void copyCollection(List copyNodes, CollectionNode targetNode) {
        if (! isSourceConnected(copyNodes)) {
            return ;
        }
        if (! canCopyWithValidators(copyNodes, targetNode)) {
            return ;
        }
        if (new CollectionCopier(appWindow.getTaskProgress(), appWindow.getTreeView(), appWindow.getMongoApp(),
                AppWindow.getShell(), appWindow.getOperationLog()).copyCollections(copyNodes, targetNode)) {
            appWindow.minimizeTaskBar();
        }
    }

    /**
     * Stops at the first source whose connection is null or closed, shows a single info dialog and
     * returns false; an empty list returns true.
     */
    private static boolean isSourceConnected(List copyNodes) {
        for (CollectionNode collNode : (List<CollectionNode>) copyNodes) {
            if ((collNode.getConnection() == null) || ! collNode.getConnection().isConnected()) {
                MessageDialogs.showInfo(AppWindow.getShell(), "Copy Collections",
                        "Source connection has been closed");
                return false;
            }
        }
        return true;
    }

    /**
     * Prompts only when some source has a validator and the target collection has none, and then
     * the user's answer becomes the result; otherwise returns true. The target lookup runs through
     * callOrDefault with false as its fallback value, and a false value there means no prompt.
     */
    private static boolean canCopyWithValidators(List copyNodes, CollectionNode targetNode) {
        if (((List<CollectionNode>) copyNodes).stream()
                .anyMatch(CopySupport::hasValidator) &&
                ValidatorSupport.callOrDefault(() -> ! ValidatorSupport.hasValidatorFor(targetNode.getConnection(),
                                targetNode.getDatabase().getName(), targetNode.getName()), false)) {
            // Document validators are not copied; ask the user to confirm.
            return MessageDialogs.confirmCustomYes(AppWindow.getShell(), "Copy Collection",
                    "Please note that document validator will not be copied.",
                    "CopyCollectionsWithoutDocumentValidator");
        }
        return true;
    }


    /**
     * Copies the first selected tree item into its own database with overwrite off, but only when
     * it is a CollectionNode; any other selection does nothing.
     */
    void copySelectedCollection() {
        TreeItem[] selections = appWindow.getTreeView().getSelectedItems();
        if (AppWindow.hasNoSelection(selections)) {
            return ;
        }
        // Only the first selected item is used; a collection whose connection is closed is ignored.
        Object selData = selections[0].getData();
        if (selData instanceof CollectionNode) {
            CollectionNode collNode = (CollectionNode) selData;
            if (collNode.isUnavailable()) {
                return;
            }
            List collNodes = new ArrayList<>();
            collNodes.add(collNode);
            // The target is the source's own DatabaseNode and the list has one element, so if an
            // export dialog is shown, promptExport preselects CREATE_NEW_TARGET for it.
            startCopy(new CollectionRequest(collNodes, null), collNode.getDatabase(), false, LazyValue.empty());
        }
    }


    /**
     * All sources go into the one target database named after the first node's database, even
     * sources that come from other databases. A null or empty list, or a null target connection,
     * does nothing.
     */
    void copyCollectionsToDatabase(List copyNodes, ConnectionTreeNode targetConn) {
        if (isInvalidCopyInput(copyNodes, targetConn)) {
            return ;
        }
        // Add a tree entry for each source database name the target does not list yet.
        List namesOfCurrentDatabases = (List) targetConn.getDatabases().stream()
                .map(DatabaseNode::getName)
                .collect(Collectors.toList());
        ((List<CollectionNode>) copyNodes).stream()
                .map(CollectionNode::getDatabaseName)
                .collect(Collectors.toSet())
                .forEach(databaseName -> {
                    if (! namesOfCurrentDatabases.contains(databaseName)) {
                        appWindow.getStatusPanel().addChild(targetConn, databaseName);
                        // Keeps the list matching what has been added to the tree.
                        namesOfCurrentDatabases.add(databaseName);
                    }
                });
        // If findDatabase yields null, startCopy returns false and nothing is copied.
        copyCollections(copyNodes, null, targetConn.findDatabase(
                ((CollectionNode) copyNodes.get(0)).getDatabaseName()));
    }

    private static boolean isInvalidCopyInput(List copyNodes, ConnectionTreeNode targetConn) {
        return (copyNodes == null) || (targetConn == null) || copyNodes.isEmpty();
    }


    /**
     * Batch entry point: overwrite is true here, and it reaches copyToTarget as the
     * autoRenameDuplicates flag.
     */
    boolean copyCollections(List copyNodes, List copyViews, DatabaseNode targetDatabase) {
        return startCopy(new CollectionRequest(copyNodes, copyViews), targetDatabase, true, LazyValue.empty());
    }

    /**
     * Returns true once the copy has been scheduled, not when it finishes. Returns false for a
     * null or read-only target or when validateCopy refuses. A request with null collections
     * (views only) skips validation.
     */
    boolean startCopy(CollectionRequest request, DatabaseNode targetDatabase, boolean overwrite, LazyValue session) {
        List<CollectionNode> copyNodes = request.getCollections();
        List<ViewNode> copyViews = request.getViews();
        if ((targetDatabase == null) || targetDatabase.isReadOnly()) {
            return false;
        }
        if ((copyNodes != null) && ! validateCopy(copyNodes, targetDatabase)) {
            return false;
        }

        // Copying into new lists keeps the queued job independent of later changes to the caller's
        // lists; null inputs become empty lists.
        List<CollectionNode> copyNodesCopy = new ArrayList<>();
        List<ViewNode> copyViewsCopy = new ArrayList<>();
        if (copyNodes != null) {
            copyNodesCopy.addAll(copyNodes);
        }
        if (copyViews != null) {
            copyViewsCopy.addAll(copyViews);
        }

        MongoServerConnection targetConnection = targetDatabase.getConnection();
        // The callback gets the last error from loading the names, and reportCopyError either
        // reports it or starts the copy.
        targetConnection.loadCollections(targetDatabase.getName(), true, lastNamesError ->
            reportCopyError(lastNamesError, new CopyJob(copyNodesCopy, copyViewsCopy, targetDatabase, overwrite), session));
        return true;
    }


    /**
     * Performs the same connection check as isSourceConnected, but checks validators against the
     * whole target database. It asks only when some source has a validator and hasValidatorsIn is
     * false for the target database.
     */
    private boolean validateCopy(List copyNodes, DatabaseNode targetDatabase) {
        for (CollectionNode collNode : (List<CollectionNode>) copyNodes) {
            if ((collNode.getConnection() == null) || ! collNode.getConnection().isConnected()) {
                MessageDialogs.showInfo(AppWindow.getShell(), "Copy Collections",
                        "Source connection has been closed");
                return false;
            }
        }
        boolean anyHasValidator;
        // hasValidator reads the source collections and may throw; any exception ends validation
        // with an error dialog and false.
        try {
            anyHasValidator = ((List<CollectionNode>) copyNodes).stream().anyMatch(CopySupport::hasValidator);
        } catch (Exception e) {
            MessageDialogs.showThrowableError(AppWindow.getShell(), "Copy Collections / Views",
                    "Failed to access source collections", e);
            return false;
        }
        if (anyHasValidator
                && ValidatorSupport.callOrDefault(() -> ! ValidatorSupport.hasValidatorsIn(targetDatabase.getConnection(),
                        targetDatabase.getName()), false)) {
            // Document validators are not copied; ask the user to confirm.
            return MessageDialogs.confirmCustomYes(AppWindow.getShell(), "Copy Collection",
                    "Please note that document validator will not be copied.",
                    "CopyCollectionsWithoutDocumentValidator");
        }
        return true;
    }

    /**
     * Does nothing once the shell is disposed. Both outcomes are posted through Display.asyncExec,
     * so the error dialog or runCopy runs later on the UI thread.
     */
    private void reportCopyError(Throwable lastNamesError, CopyJob job, LazyValue session) {
        if (AppWindow.getShell().isDisposed()) {
            return ;
        }
        if (lastNamesError != null) {
            AppWindow.getShell().getDisplay().asyncExec(() ->
                    MessageDialogs.showThrowableError(AppWindow.getShell(), "Copy Collections / Views",
                    "Failed to read target collection/view names", lastNamesError));
            return ;
        }

        AppWindow.getShell().getDisplay().asyncExec(() -> runCopy(job, session));
    }

    /**
     * Runs on the UI thread after the target names have been reloaded. A failure while refreshing
     * the target node is only logged, so the copy still goes ahead.
     */
    private void runCopy(CopyJob job, LazyValue session) {
        DatabaseNode targetDatabase = job.getTarget();
        // Refresh the target's containers and the target node itself before copying.
        OpenConnectionsTreeView treeView = appWindow.getTreeView();
        targetDatabase.forEachContainer(container -> {
            if (! SwtUtils.isValid(treeView.getTreeViewer().getTree())) {
                treeView.getTreeViewer().refresh(container, true);
            }
        });
        try {
            treeView.getTreeViewer().refresh(targetDatabase, true);
        } catch (Exception exc) {
            Logger.error(exc);
        }
        // Views are copied only if copying the collections was not cancelled.
        if (copyToTarget(job.getCollections(), targetDatabase, job.isOverwrite(), session)) {
            copyViewsTo(job.getViews(), targetDatabase, session);
        }
    }


    /**
     * Passes the names already chosen in this batch, so two sources copied in one run cannot be
     * given the same new name.
     */
    private static String buildCopyName(List planned, List existingNames, CollectionNode source) {
        return CopySupport.makeCopyName(source.getName(), existingNames,
                ((List<CopyPlan>) planned).stream().map(CopyPlan::nameOf).toList());
    }


    /**
     * Builds one CopyPlan per source in list order, or returns null as soon as any export dialog
     * is cancelled, which drops the plans made so far. Sources that need no export keep their own
     * name and the default target. Example: three sources that all need export, with reuse ticked
     * in the first dialog and a new-target mode chosen; sources two and three get no dialog and
     * receive generated copy names.
     */
    private List planCopies(List copyNodes, CopyContext context) {
        List planned = new ArrayList<>();
        ExportTarget lastTarget = null;
        for (int i = 0; i < copyNodes.size(); i++) {
            CollectionNode source = (CollectionNode) copyNodes.get(i);
            if (! context.requiresExport(source)) {
                planned.add(createPlan(source, ExportTarget.defaultTarget(), source.getName()));
                continue;
            }
            if (lastTarget != null) {
                planned.add(createPlan(source, lastTarget, resolveTargetName(source, lastTarget, context, planned)));
                continue;
            }
            ExportDialog dialog = promptExport(source, context, planned,
                    new ExportPromptOptions(i < copyNodes.size() - 1, copyNodes.size() == 1));
            if (dialog == null) {
                return null;   // cancelled
            }
            ExportTarget target = toExportTarget(dialog);
            planned.add(createPlan(source, target, resolveExportName(dialog, target, source.getName())));
            if (dialog.reusesTarget()) {
                lastTarget = target;
            }
        }
        return planned;
    }

    /**
     * Takes the mode, id policy, format and options from the target; the final flag is always
     * false here.
     */
    private static CopyPlan createPlan(CollectionNode source, ExportTarget target, String targetName) {
        return new CopyPlan(source, target.getMode(), target.getIdPolicy(), targetName, target.getFormat(),
                target.getOptions(), false);
    }

    /**
     * Only CREATE_NEW_TARGET needs a generated name; every other mode keeps the source's name.
     */
    private static String resolveTargetName(CollectionNode source, ExportTarget target, CopyContext context,
            List planned) {
        return (target.getMode() == ExportTargetMode.CREATE_NEW_TARGET)
                ? buildCopyName(planned, context.getExistingNames(), source)
                : source.getName();
    }

    /**
     * Opens the export dialog for one source and returns it after OK, or null on any other close.
     * The validator flag shown in the dialog is true only if the target already has a validator
     * for the default copy name and the source has one too, with false as the callOrDefault
     * fallback.
     */
    private ExportDialog promptExport(CollectionNode source, CopyContext context, List planned,
            ExportPromptOptions options) {
        DatabaseNode sourceDatabase = source.getDatabase();
        MongoServerConnection sourceConnection = sourceDatabase.getConnection();
        DatabaseNode targetDatabase = context.getTargetDatabase();
        MongoServerConnection targetConnection = context.getTargetConnection();

        String defaultCopyName = buildCopyName(planned, context.getExistingNames(), source);
        boolean hasValidator =
                ValidatorSupport.callOrDefault(() -> ValidatorSupport.hasValidatorFor(targetConnection,
                        targetDatabase.getName(), defaultCopyName), false)
                && CopySupport.hasValidator(source);

        ExportDialog dialog = new ExportDialog(AppWindow.getShell(), defaultCopyName, options.hasMore(), true,
                hasValidator, resolveExportMode(source, context));
        // The target collection given here is the source's name, while the dialog's suggested new
        // name is defaultCopyName.
        dialog.setEndpoints(sourceConnection, sourceDatabase.getName(), source.getName(), targetConnection,
                targetDatabase.getName(), source.getName());
        // The comparison is by identity: a single copy within the very same DatabaseNode opens
        // with CREATE_NEW_TARGET preselected.
        if (options.isSingle() && (sourceDatabase == targetDatabase)) {
            dialog.setMode(ExportTargetMode.CREATE_NEW_TARGET);
        }
        return (dialog.open() == Dialog.OK) ? dialog : null;
    }

    /**
     * The Object cast lets the instanceof check compile whatever the relation between the two node
     * types. Procedures get REPLACE_ONLY. The same database name on the same server gives
     * COPY_INTO_SELF when isSelfCopy holds, otherwise DUPLICATE. Any other pair gets DEFAULT.
     */
    private static ExportMode resolveExportMode(CollectionNode collNode, CopyContext context) {
        if ((Object) collNode instanceof ProcedureNode) {
            return ExportMode.REPLACE_ONLY;
        }
        if (collNode.getDatabaseName().equals(context.getTargetDatabase().getName())
                && context.getTargetConnection().isSameServer(collNode.getConnection())) {
            return context.isSelfCopy() ? ExportMode.COPY_INTO_SELF : ExportMode.DUPLICATE;
        }
        return ExportMode.DEFAULT;
    }

    /**
     * The chosen mode overrides the dialog's id policy: new targets insert with a new id on a
     * clash, and replaced targets overwrite; other modes keep the dialog's policy. Format and
     * options are left null.
     */
    private static ExportTarget toExportTarget(ExportDialog dialog) {
        ExportTargetMode mode = dialog.getMode();
        ExportIdPolicy idPolicy = dialog.getIdPolicy();
        if (mode == ExportTargetMode.CREATE_NEW_TARGET) {
            idPolicy = ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH;
        } else if (mode == ExportTargetMode.REPLACE_TARGET) {
            idPolicy = ExportIdPolicy.OVERWRITE_EXISTING;
        }

        return new ExportTarget(mode, idPolicy, null, null);
    }

    private static String resolveExportName(ExportDialog dialog, ExportTarget target, String fallback) {
        return (target.getMode() == ExportTargetMode.CREATE_NEW_TARGET) ? dialog.getTargetName() : fallback;
    }

    /**
     * Returns false only when planning was cancelled, which makes runCopy skip the views; every
     * other early exit returns true so that views can still be copied.
     */
    private boolean copyToTarget(List copyNodes, DatabaseNode targetDatabase,
            boolean autoRenameDuplicates, LazyValue session) {
        if (copyNodes == null) {
            // View copy with no collection copy - always return true to copy views
            return true;
        }
        if (targetDatabase == null) {
            return true;
        }
        if (targetDatabase.getConnection() == null) {
            return true;
        }

        MongoServerConnection targetConnection = targetDatabase.getConnection();
        // These are the names that generated copy names must avoid.
        List targetCollectionNames = targetConnection.getCollectionNames(targetDatabase.getName(), true, true);
        List plans = planCopies(copyNodes, new CopyContext(targetDatabase, targetConnection, targetCollectionNames,
                autoRenameDuplicates));
        if (plans == null) {
            return false;   // Cancelled
        }
        if (plans.isEmpty()) {
            return true;    // Nothing to do
        }

        // The task context uses the first plan's source database; each copy reads from its own source.
        DatabaseNode targetDb = ((CopyPlan) plans.get(0)).source.getDatabase();
        MongoServerConnection tgtConn2 = targetDb.getConnection();

        CopyTaskContext ctx = new CopyTaskContext(targetDb, tgtConn2, targetDatabase, targetConnection);

        ProgressJob progressJob = new ProgressJob("Copy Collections - ", ProgressPlacement.PROGRESS_IN_TITLE,
                ProgressPlacement.ADD_PROGRESS_AT_END);
        // The task count is fixed at plans.size(), and the loop adds exactly one task per plan;
        // dispose is called only after all of them are attached.
        ProgressTask runner = new ProgressTask(this, session, progressJob, ctx, plans.size());
        for (CopyPlan plan : (List<CopyPlan>) plans) {
            CollectionNode source = plan.source;
            CompositeJob job = runner.buildTask(new StyledString(source.getFullName()).append(" → ").append(plan.targetName),
                    "Copying documents", ProgressPlacement.ADD_PROGRESS_AT_END);
            runner.attachView(job,
                    appWindow.getMongoApp().getCopyService().copyDocuments(
                        source.getDatabase().getConnection(), source.getDatabase().getName(), source.getName(), job,
                        targetConnection, targetDatabase.getName(),     // copy to the current DatabaseNode in the tree
                        plan.targetName, plan.idPolicy, plan.mode == ExportTargetMode.REPLACE_TARGET, plan.format,
                        plan.options));
        }
        runner.dispose();
        return true;
    }


    /**
     * Chooses names one at a time, each checked against the target database and the views planned
     * before it, then queues one indeterminate progress task per view. A null or empty list queues
     * nothing.
     */
    private void copyViewsTo(List copyViews, DatabaseNode targetDatabase, LazyValue session) {
        if (copyViews == null) {
            return;
        }
        List<ViewCopyPlan> plannedCopies = new ArrayList<>();
        MongoServerConnection targetConn2 = targetDatabase.getConnection();
        for (ViewNode copyViewNode : (List<ViewNode>) copyViews) {
            plannedCopies.add(new ViewCopyPlan(copyViewNode, uniqueCopyName(copyViewNode, targetDatabase, plannedCopies)));
        }

        if (plannedCopies.isEmpty()) {
            return ;
        }

        DatabaseNode targetDb = plannedCopies.get(0).view.getDatabaseNode();
        MongoServerConnection tgtConn2 = targetDb.getConnection();

        CopyTaskContext ctx = new CopyTaskContext(targetDb, tgtConn2, targetDatabase, targetConn2);

        ProgressJob progressJob = new ProgressJob("Copy Views - ", ProgressPlacement.PROGRESS_IN_TITLE);
        ProgressTask runner = new ProgressTask(this, session, progressJob, ctx, plannedCopies.size());
        for (ViewCopyPlan copyViewNode : plannedCopies) {
            CompositeJob job = runner.buildTask(new StyledString(copyViewNode.view.getDatabaseName() + "." + copyViewNode.view.getName()).append(" → ").append(copyViewNode.targetName),
                    null, ProgressPlacement.INDETERMINATE_PROGRESS, ProgressPlacement.ADD_PROGRESS_AT_END);
            runner.attachView(job,
                    appWindow.getMongoApp().getCopyService().copyViews(
                            copyViewNode.view.getViewDefinition(),
                            job,
                            targetConn2, targetDatabase.getName(),
                            copyViewNode.targetName));
        }
        runner.dispose();
    }

    /**
     * Returns the view's own name when the target database has no entry by that name. Example: for
     * view v, with v and Copy_of_v present in the target and Copy(1)_of_v already planned, the
     * loop settles on Copy(2)_of_v.
     */
    private static String uniqueCopyName(ViewNode viewNode, DatabaseNode targetDatabase, List<ViewCopyPlan> plannedCopies) {
        if (! targetDatabase.nameExists(viewNode.getName())) {
            return viewNode.getName();
        }
        String copyNameForSource = viewNode.getName();  // default name

        // Try Copy_of_<name>, then Copy(1)_of_<name>, ... until the name is neither
        // in the target database nor already planned.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            String nextNamePartOne = (i == 0)
                    ? "Copy_of_" + viewNode.getName() : String.format("Copy(%d)_of_%s", i , viewNode.getName());
            copyNameForSource = nextNamePartOne;
            final String nextName = copyNameForSource;
            boolean inPlannedCopies = plannedCopies.stream().anyMatch(copyNode -> copyNode.targetName.equals(nextName));
            if (! targetDatabase.nameExists(copyNameForSource) && ! inPlannedCopies) {
                break;
            }
        }
        return copyNameForSource;
    }
}
